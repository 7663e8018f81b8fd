/*
 * Callback contract through which a finished download hands four parsed reply values back to the
 * activity.
 */
package com.mycompany.caengalretailerlogin;

interface AsyncTaskListener {
    void onTaskComplete(String status, String update,String client,String retailer);
    
}

/*
 * Inflates fragment_test and labels its one button according to the task set beforehand. A click
 * goes to the host activity through OnFragmentInteractionListener.
 */
package com.mycompany.caengalretailerlogin;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

// The credentials form: registers the device (task "regdev") or logs in (task "login").
public class TestFragment extends Fragment {
    /**
     * The button shows log_in for every value except "regdev", including this empty default.
     */
    private String task="";

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * The task is read only when the view is built. It must therefore be set before onCreateView,
     * and a later call does not relabel a view that already exists.
     */
    public void setTask(String task) {
        this.task=task;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        Button button = view.findViewById(R.id.taskbutton);
        button.setText(task.equals("regdev") ? R.string.register_device : R.string.log_in);
        // The host activity must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException on the click. The Uri passed is always null, so the host learns only
        // that the button was pressed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(null);
            }
        });
        return view;
    }
}

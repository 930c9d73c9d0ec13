/*
 * Displays a PDF from a Uri in a PDFView and shows the host activity's action bar. The Uri is kept
 * in a field and also in the fragment arguments, so onCreateView can read it back when the
 * fragment was rebuilt through the empty constructor. The host must be a MainActivity, because
 * onCreateView casts to it.
 */
package com.bralenor.attend.android.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralenor.attend.android.R;
import com.bralenor.attend.android.activities.MainActivity;
import com.github.barteksc.pdfviewer.PDFView;

public class PDFFragment extends Fragment {

    Uri pathUri;
    PDFView pdfView;
    //  Android recreates the fragment with this constructor, and the file from its arguments
    public PDFFragment() {
    }

    /**
     * Stores the Uri under the key "pathUri", the same key onCreateView reads when the field is
     * null.
     */
    public PDFFragment(Uri pathUri) {
        this.pathUri=pathUri;
        Bundle arguments = new Bundle();
        arguments.putParcelable("pathUri", pathUri);
        setArguments(arguments);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (pathUri == null)
            pathUri = getArguments().getParcelable("pathUri");
        ((MainActivity)getActivity()).getSupportActionBar().show();
        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);
        pdfView = rootView.findViewById(R.id.pdfView);
        // Loading starts only after the view exists, since pdfView comes from the inflated layout.
        pdfView.fromUri(pathUri).load();

        return rootView;
    }
    }

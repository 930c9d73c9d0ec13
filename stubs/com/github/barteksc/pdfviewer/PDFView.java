// Stand-in for the PDF viewer view (a renderer, not served here): it opens the document through
// the content resolver and draws nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {
        private final Uri uri;

        Configurator(Uri uri) {
            this.uri = uri;
        }

        public void load() {
            try {
                InputStream input = getContext().getContentResolver().openInputStream(uri);
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

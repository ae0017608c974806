/*
 * Displays one walkthrough page as a title and a description. The view opens with the page 1
 * strings, and setData later replaces both with the strings for pages 1 to 5. setData relies on
 * onCreateView having run, because the two text fields stay null until then.
 */
package com.beldavia.letzplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class WalkthroughFragment extends Fragment {

    /**
     * Null until onCreateView inflates the layout; setData dereferences both.
     */
    private TextView title, message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

        title = view.findViewById(R.id.txt_title);
        message = view.findViewById(R.id.txt_description);

        // Page 1 text is the default because selecting the first page fires no onPageSelected.
        title.setText(getString(R.string.title_page1));
        message.setText(getString(R.string.message_page1));

        return view;
    }

    /**
     * Takes a 1-based page number; any other value, such as 0 or 6, leaves the text unchanged.
     * getString needs the fragment attached to a context and throws IllegalStateException
     * otherwise.
     */
    public void setData(int position){
        switch (position){
            case 1:{
                title.setText(getString(R.string.title_page1));
                message.setText(getString(R.string.message_page1));
                break;
            }
            case 2:{
                title.setText(getString(R.string.title_page2));
                message.setText(getString(R.string.message_page2));
                break;
            }
            case 3:{
                title.setText(getString(R.string.title_page3));
                message.setText(getString(R.string.message_page3));
                break;
            }
            case 4:{
                title.setText(getString(R.string.title_page4));
                message.setText(getString(R.string.message_page4));
                break;
            }
            case 5:{
                title.setText(getString(R.string.title_page5));
                message.setText(getString(R.string.message_page5));
                break;
            }
        }
    }
}

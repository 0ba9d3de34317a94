/*
 * Lists the pages on which a search string was found and returns the user's choice to the caller.
 * The string and an int array of page indices arrive as intent extras. The heading quotes the
 * string, and each row shows one entry of the array.
 */
package com.torvedex.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalratec.R;

public class SearchResultActivity extends Activity {

    private String  searchString="";
    private int[] numPage=null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_result);
        Bundle extras = getIntent().getExtras();
        // Both extras, searchString and numPage, must be supplied by the launching intent.
        searchString = extras.getString("searchString");
        numPage=extras.getIntArray("numPage");
        ListView listViewResult=findViewById(R.id.listViewSearchResult);
        TextView textViewYouSearch=findViewById(R.id.textViewTitleSearchResult);
        textViewYouSearch.setText(getString(R.string.yousearch)+" \""+searchString+ "\"");
        String []arraySearchResult=new String[numPage.length];
        // Entries are zero-based page indices shown one-based, so an entry of 0 is listed as page
        // 1.
        for(int i=0;i<numPage.length;i++) arraySearchResult[i]=getString(R.string.pagenumb)+(numPage[i]+1);
        ArrayAdapter adapter = new ArrayAdapter
                (this, R.layout.row_search_result,  R.id.textViewResult, arraySearchResult);
        listViewResult.setAdapter(adapter);
        listViewResult.setOnItemClickListener  (new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,  int position, long id)
            {
                // The result code is RESULT_FIRST_USER plus the list position, not the page number,
                // so the caller has to map it back through the numPage array it sent.
                setResult(RESULT_FIRST_USER + position);
                finish();
            }
        });
    }

}

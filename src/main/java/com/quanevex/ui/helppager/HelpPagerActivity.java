package com.quanevex.ui.helppager;

import android.app.Activity;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.quanevex.postit.R;

import help.HelpPagerAdapter;

/**
 * Pages through the help pages in assets/help (page1.html, page2.html, ...).
 */
public class HelpPagerActivity extends Activity {
    /**
     * Zero-based page shown when the pager opens.
     */
    public static int startPage = 0;

    /**
     * Number of help pages; 0 until HelpPagerAdapter has counted them.
     */
    public int pageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_pager);
        ViewPager pager = findViewById(R.id.help_pager);
        pager.setAdapter(new HelpPagerAdapter(this, this));
        pager.setCurrentItem(startPage);
    }
}

package com.galnozo.murottalulinnuhamp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, any action bar comes from the theme, so the next step
        // checks it for null.
        if (toolbar != null) setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            // The up arrow's press reaches onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.b(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null)
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer argument carries bold tags, which fromHtml turns into styled text.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            // The developer line is made visible explicitly, unlike the sections below, which are
            // hidden.
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null)
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) copyright.setText(getString(R.string.about_dialog_copyright, "2017"));

        // Of the remaining optional views, only the separator is shown; the notice, logo, banner,
        // custom text and about section are set to GONE.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) analyticsNotice.setVisibility(View.GONE);

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) aboutSeparator.setVisibility(View.VISIBLE);

        View about_andromo = findViewById(R.id.about_andromo);
        if (about_andromo != null) about_andromo.setVisibility(View.GONE);

        View andromo_logo = findViewById(R.id.andromo_logo);
        if (andromo_logo != null) andromo_logo.setVisibility(View.GONE);

        View andromo_banner = findViewById(R.id.andromo_banner);
        if (andromo_banner != null) andromo_banner.setVisibility(View.GONE);

        TextView custom_text = (TextView) findViewById(R.id.custom_text);
        if (custom_text != null) custom_text.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the up press but still returns super's result, so other menu items get
        // default handling.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}

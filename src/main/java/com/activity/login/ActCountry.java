/*
 * Builds a list of every ISO country paired with its name in the default locale, sorts it by that
 * name with the locale's Collator, and shows it in a ListView under ActMsg's title. onInitViews
 * fills the shared countries list and registers this activity as the click listener. onItemClick
 * indexes that same list by the tapped position, which works because the adapter wraps the list
 * unchanged. CountryItem.select does the reverse lookup, by code or by display name, for callers
 * that hold a stored code.
 */
package com.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.activity.other.ActMsg;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.ViewFactory;

/**
 * The country picker: ActMsg's title and back button over the platform's country list. A tap
 * returns RESULT_OK with the country's ISO code in "elxCountryItemKey".
 */
public class ActCountry extends ActMsg implements AdapterView.OnItemClickListener {
    public final static String COUNTRY_ITEM_KEY = "elxCountryItemKey";

    public ListView listView = null;
    /**
     * Filled once in onInitViews and sorted in place; the ArrayAdapter shows this very list, so a
     * list position is an index here.
     */
    public final List<CountryItem> countries = new ArrayList<>();

    /** A country: its ISO 3166 code and its name in the default locale. */
    public static class CountryItem {
        private String code = null;
        private String name = null;

        /** Takes the country whose code or name is given; 0 when one is found, else -1. */
        public int select(String codeOrName) {
            // Linear scan over all ISO codes, where the first code or localized name equal to the
            // argument, ignoring case, wins. A null argument matches nothing, since
            // equalsIgnoreCase returns false for null.
            for (String iso : Locale.getISOCountries()) {
                String display = new Locale("", iso).getDisplayCountry();
                if (iso.equalsIgnoreCase(codeOrName) || display.equalsIgnoreCase(codeOrName)) {
                    code = iso;
                    name = display;
                    return 0;
                }
            }
            // The fields are untouched on a miss, so a reused item keeps its earlier country.
            return -1;
        }

        public int matchName(String codeOrName) { return select(codeOrName); }

        public String getDisplayName() { return name; }

        public String getCountryName() { return name; }

        public String getCode() { return code; }

        public String getCountryCode() { return code; }

        public void copyFrom(CountryItem item) {
            code = item.code;
            name = item.name;
        }

        @Override public String toString() { return name; }
    }

    /** The country of the code, null when the code is empty or unknown. */
    public static CountryItem findCountryItem(Context context, String code) {
        CountryItem item = new CountryItem();
        // The short-circuit keeps an empty code away from select, and the item is returned only
        // after select has filled it.
        return !TextUtils.isEmpty(code) && item.select(code) == 0 ? item : null;
    }

    @Override
    public void onInitViews() {
        super.onInitViews();
        // Without the parent's content layout there is nowhere to add the list, so nothing is
        // built.
        if (contentLayout == null)
            return;
        for (String iso : Locale.getISOCountries()) {
            CountryItem item = new CountryItem();
            item.code = iso;
            item.name = new Locale("", iso).getDisplayCountry();
            countries.add(item);
        }
        // Collator orders the names by the current locale's rules rather than by raw char codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<CountryItem>() {
            @Override
            public int compare(CountryItem a, CountryItem b) {
                return collator.compare(a.name, b.name);
            }
        });
        listView = new ListView(this);
        contentLayout.addView(listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countries));
        listView.setOnItemClickListener(this);
    }

    @Override public void onScreenSizeChanged(float w, float h) {
        super.onScreenSizeChanged(w, h);
        // The list leaves the top 6% of the height free and fills the remaining 94%; for example,
        // on a 1000 px tall screen it spans y 60 to 1000.
        ViewFactory.layoutView(0, h * 0.06f, w, h * 0.94f, listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes countries directly because the adapter shows that list in the same
        // order.
        setResult(Activity.RESULT_OK, new Intent().putExtra(COUNTRY_ITEM_KEY, countries.get(position).getCode()));
        finish();
    }
}

/*
 * Shows each TranslationRequest as a translation_result_item row with its id, languages and
 * creation date. getView reuses a recycled row when the list passes one, then fills the three text
 * views. A single English check on the default locale decides both the locale of the date text and
 * whether the id is rewritten in Arabic-Indic digits.
 */
package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * TranslationResultAdapter is
 * Used to display a list of accepted, in-progress, reviewed or completed requests in the list view
 *
 */

public class TranslationResultAdapter extends ArrayAdapter<TranslationRequest> {
    /**
     * Used in getView to fetch the id label; the same context also goes to the superclass.
     */
    Context context;

    public TranslationResultAdapter(Context context, ArrayList<TranslationRequest> translationRequests) {
        // Resource 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default text view.
        super(context, 0, translationRequests);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        TranslationRequest item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // parent supplies the layout params; attachToRoot is false because the list attaches
            // the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.translation_result_item, parent, false);
        }
        // Lookup view for data population
        TextView requestId = (TextView) convertView.findViewById(R.id.translationRequestId);
        TextView languages = (TextView) convertView.findViewById(R.id.translationLanguages);
        TextView requestDate = (TextView) convertView.findViewById(R.id.translationRequestDate);

        // Compares the language's display name, which is itself given in the default locale, so
        // only an English name passes; e.g. a French device gets "français" and takes the Arabic
        // branch.
        boolean english = Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English");
        // If parsing fails, date stays "" and the row shows no date. As in RejectedRequestAdapter,
        // the time is read as device-local and the device zone offset is then added.
        String date = "";
        try {
            // The four S letters read the digits after '+' as a millisecond count, e.g. "+0400"
            // gives 400 ms.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date myDate = sdf.parse(item.createdAt);
            Date finalDate = new Date(myDate.getTime() + TimeZone.getDefault().getOffset(myDate.getTime()));
            // The weekday name and AM/PM marker come from whichever locale the English check
            // picked.
            date = new SimpleDateFormat("EEE dd/MM/yyyy hh:mm a", english ? Locale.ENGLISH : new Locale("ar", "AR")).format(finalDate);
        } catch (Exception e) {
            // Catching Exception means a null createdAt (NullPointerException) ends here just as a
            // non-matching one (ParseException) does.
            e.printStackTrace();
        }

        // Populate the data into the template view using the data object
        requestId.setText(context.getString(R.string.id) + ": #" + (english ? item.id + "" : toArabicDigits(item.id + "")));
        languages.setText(item.languages);
        requestDate.setText(date);
        return convertView;
    }

    /**
     * Each digit is shifted by the fixed distance between '0' and its Arabic-Indic form.
     */
    private String toArabicDigits(String number) {
        // Each char c becomes c - '0' + U+0660, e.g. '7' gives U+0667, so id 42 is shown as the
        // Arabic-Indic four and two.
        StringBuilder arabicNumberBuilder = new StringBuilder();
        for (int i = 0; i < number.length(); i++)
            arabicNumberBuilder.append((char) (number.charAt(i) - '0' + '\u0660'));
        return arabicNumberBuilder.toString();
    }
}

/*
 * Builds one list row per training request, showing its type, id and month. When the device's
 * default language is not English, it swaps in translated type and month names and shows the id in
 * Arabic-Indic digits. The constructor loads the translated strings once into two lists whose
 * positions line up with STApplication.courseNames and STApplication.monthNames. getView finds a
 * value's index in the shared list and takes the entry at the same index here.
 */
package com.ellalia.android.ellalia.training;

import ae.ellalia.android.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellalia.android.ellalia.STApplication;

import java.util.ArrayList;
import java.util.Locale;

public class TrainingResultAdapter extends ArrayAdapter<TrainingRequest> {

    /**
     * Translated type names, eight in all. Entry i is taken as the translation of entry i of
     * STApplication.courseNames, so both lists must keep the same order.
     */
    private ArrayList<String> serviceTypes = new ArrayList<>();
    /**
     * Translated month names, January at index 0 through December at 11, paired by index with
     * STApplication.monthNames.
     */
    private ArrayList<String> monthNames = new ArrayList<>();


    Context context;

    public TrainingResultAdapter(Context context, ArrayList<TrainingRequest> requests) {

        super(context, 0, requests);

        this.context = context;

        serviceTypes.add(context.getString(R.string.legal_translation));
        serviceTypes.add(context.getString(R.string.media_translation));
        serviceTypes.add(context.getString(R.string.un_translation));
        serviceTypes.add(context.getString(R.string.academic_writing));
        serviceTypes.add(context.getString(R.string.arabic_for_non_arabic));
        serviceTypes.add(context.getString(R.string.interpreting_level_1));
        serviceTypes.add(context.getString(R.string.interpreting_level_2));
        serviceTypes.add(context.getString(R.string.interpreting_level_3));
        monthNames.add(context.getString(R.string.January));
        monthNames.add(context.getString(R.string.February));
        monthNames.add(context.getString(R.string.March));
        monthNames.add(context.getString(R.string.April));
        monthNames.add(context.getString(R.string.May));
        monthNames.add(context.getString(R.string.June));
        monthNames.add(context.getString(R.string.July));
        monthNames.add(context.getString(R.string.August));
        monthNames.add(context.getString(R.string.September));
        monthNames.add(context.getString(R.string.October));
        monthNames.add(context.getString(R.string.November));
        monthNames.add(context.getString(R.string.December));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TrainingRequest request = getItem(position);


        // Rows are recycled, so a reused view keeps its old text until the setText calls below
        // overwrite every field.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.interpreter_result_item, parent, false);

        }

        TextView requestType = (TextView) convertView.findViewById(R.id.interpreterLocation);

        TextView requestId = (TextView) convertView.findViewById(R.id.interpreterRequestId);

        TextView requestDate = (TextView) convertView.findViewById(R.id.creationDate);


        requestType.setText(context.getString(R.string.technicality) + " :" +
                request.getTrainingType() );

        requestId.setText(context.getString(R.string.id) + ": #" +
                request.getRequestId());

        requestDate.setText(request.getMonth());


        // The untranslated text is set first, so English devices, and values not found in the
        // shared lists, still show the raw server text.
        if (!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")) {
            int serviceTypeIndex = STApplication.courseNames.indexOf(request.getTrainingType());

            // indexOf gives -1 for a type that is not in the shared list, and then the raw type
            // set above stays.
            if (serviceTypeIndex >= 0) {
                String translatedServiceName = serviceTypes.get(serviceTypeIndex);

                requestType.setText(context.getString(R.string.technicality) + " :" + translatedServiceName);
            }


            // An unknown month keeps the untranslated text set above.
            int monthNameIndex = STApplication.monthNames.indexOf(request.getMonth());
            if (monthNameIndex >= 0) {
                String translatedMonthName = monthNames.get(monthNameIndex);
                requestDate.setText(translatedMonthName);
            }


            // Only the digits are converted; the label and the '#' come from the resources.
            requestId.setText(context.getString(R.string.id) + ": #" + toArabicDigits(request.requestId + ""));

        }

        return convertView;
    }

    // Maps ASCII digits to Arabic-Indic digits (U+0660 onwards)
    public String toArabicDigits(String str) {
        // Adds each character's offset from '0' to 1632. For "42", '4' gives 1632 + 4 = 1636
        // (U+0664) and '2' gives 1634 (U+0662).
        StringBuilder number = new StringBuilder();
        int arabicBase = 1632;
        for(int i = 0; i < str.length(); ++i) {
            number.append ( (char)(arabicBase + str.charAt(i)-'0') );
        }

        System.out.println("Number in English : " + str);
        System.out.println("Number In Arabic : " + number.toString());
        return number.toString();
    }
}

package com.ellalia.android.ellalia.translation;

import ae.ellalia.android.R;

import android.content.Context;
import android.util.Log;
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
 * RejectedRequestAdapter is
 * Used to display list of rejected requests in the list view
 *
 */

public class RejectedRequestAdapter extends ArrayAdapter<TranslationRequest> {
    Context context;

    /**
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    public RejectedRequestAdapter(Context context , ArrayList<TranslationRequest> requests){
        super(context , 0 , requests);
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        TranslationRequest item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.rejected_translation_request_item, parent, false);
        }
        // Lookup view for data population
        TextView requestId = (TextView) convertView.findViewById(R.id.rejectedTranslationRequestId);
        TextView requestDate = (TextView) convertView.findViewById(R.id.rejectedRequestDate);
        TextView rejectionReason = (TextView) convertView.findViewById(R.id.rejectionReason);

        // If parsing fails, date stays "" and the row shows no date.
        String date = "";
        try{
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            SimpleDateFormat displayFormat = new SimpleDateFormat("EEE dd/MM/yyyy hh:mm a", Locale.ENGLISH);
            Date dt = serverFormat.parse(item.createdAt);
            Log.d("time ", displayFormat.format(dt.getTime()));

            Date myDate = serverFormat.parse(item.createdAt);
            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            Date timeStamp = new Date(localFormat.format(myDate));
            // Shifts the parsed time by the device zone's offset at that instant. With a UTC+4
            // default zone, 08:30 is shown as 12:30.
            Date finalDate = new Date(timeStamp.getTime() + TimeZone.getDefault()
                    .getOffset(myDate.getTime()));

            date = displayFormat.format(finalDate.getTime());

            System.out.println(date);
        }catch(Exception e){
            e.printStackTrace();
        }


        // Populate the data into the template view using the data object
        requestId.setText(context.getString(R.string.id) + ": #"+item.id);
        requestDate.setText(date);
        rejectionReason.setText(item.rejectReason);
        // Return the completed view to render on screen

        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            requestId.setText(context.getString(R.string.id) + ": #"+toArabicDigits(item.id+""));
            requestDate.setText(formatArabicDate("EEE dd/MM/yyyy hh:mm a",date));

            if(item.rejectReason.equalsIgnoreCase("Poor scanning quality"))
                rejectionReason.setText(context.getString(R.string.poor_scanning_quality));
            else if(item.rejectReason.equalsIgnoreCase("Tight deadline"))
                rejectionReason.setText(context.getString(R.string.tight_deadline));
        }
        return convertView;
    }

    /**
     * Each character is shifted by the fixed distance between '1' and '١'.
     */
    public String toArabicDigits(String number) {
        StringBuilder arabicNumberBuilder = new StringBuilder();
        for (int i = 0; i < number.length(); i++)
            arabicNumberBuilder.append((char) (number.charAt(i) - '1' + '١'));

        System.out.println("Number in English : " + number);
        System.out.println("Number In Arabic : " + arabicNumberBuilder.toString());
        return arabicNumberBuilder.toString();
    }
    /**
     * Reparses the English-formatted date with the same pattern, then renders it with Arabic
     * locale day names and digits. The empty date that a failed parse in getView leaves is
     * returned as it is.
     */
    public String formatArabicDate(String format, String str) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
        Date date = null;
        try {
            date = formatter.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Locale locale = new Locale("ar", "AR");
        SimpleDateFormat arabicDateFormat = new SimpleDateFormat(format, locale);
        String arabicFormate = date == null ? str : arabicDateFormat.format(date);
        System.out.println(".....arabicFormat..." + arabicFormate);
        return arabicFormate;
    }

}

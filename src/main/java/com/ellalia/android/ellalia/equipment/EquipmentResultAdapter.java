package com.ellalia.android.ellalia.equipment;

import ae.ellalia.android.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ellalia.android.ellalia.STApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter over a shared STApplication request list. It localizes the country, the id and the date
 * when the device language is not English.
 */
public class EquipmentResultAdapter extends ArrayAdapter<EquipmentRequest> {
    Context context;
    private ArrayList<String> locations = new ArrayList<>();

    public EquipmentResultAdapter(Context context, ArrayList<EquipmentRequest> equipmentList) {
        super(context, 0, equipmentList);
        this.context = context;
        // Order must match STApplication.countryNames, because a country's index in that list
        // selects the localized name here.
        locations.add(context.getString(R.string.bahrain));
        locations.add(context.getString(R.string.egypt));
        locations.add(context.getString(R.string.iran));
        locations.add(context.getString(R.string.kuwait));
        locations.add(context.getString(R.string.oman));
        locations.add(context.getString(R.string.qatar));
        locations.add(context.getString(R.string.saudi_arabia));
        locations.add(context.getString(R.string.turkey));
        locations.add(context.getString(R.string.emirates));

    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        EquipmentRequest request = getItem(position);
        View listItemView = convertView;
        if (listItemView == null) {
            // The interpreter item layout is reused for equipment rows.
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.interpreter_result_item, parent, false);
        }

        TextView location = (TextView) listItemView.findViewById(R.id.interpreterLocation);
        TextView requestId = (TextView) listItemView.findViewById(R.id.interpreterRequestId);
        TextView creationDate = (TextView) listItemView.findViewById(R.id.creationDate);
        TextView offerAmount = (TextView) listItemView.findViewById(R.id.interpreterOffer);
        String formattedDate = "";
        try {
            // "+SSSS" reads the four digits after '+' as milliseconds, not as a zone offset, so
            // the time is taken as device-local.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            SimpleDateFormat format = new SimpleDateFormat("EEE dd/MM/yyyy hh:mm a",Locale.ENGLISH);
            Log.d("time ", format.format(inputFormat.parse(request.createdAt).getTime()));
            Date myDate = inputFormat.parse(request.createdAt);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.ENGLISH);
            String dateString = outputFormat.format(myDate);

            // The reformatted text is parsed back as local time and the device zone offset is then
            // added. Example: "T10:00:00" in a UTC+4 zone shows as "02:00 PM".
            long localMillis = new Date(dateString).getTime();
            long timeInMilliseconds = localMillis + TimeZone.getDefault().getOffset(myDate.getTime());
            Date mDate = new Date(timeInMilliseconds);
            formattedDate = format.format(mDate.getTime());
            System.out.println(formattedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The offer is made visible only for approved requests. For other statuses the visibility
        // comes from the layout or from the recycled view.
        if ((request.getStatus().equalsIgnoreCase("Approved"))) offerAmount.setVisibility(View.VISIBLE);

        location.setText(context.getString(R.string.location) + " :" + request.getCountry());
        requestId.setText(context.getString(R.string.id) + ": #" + request.getRequestId());
        creationDate.setText(formattedDate);
        offerAmount.setText(context.getString(R.string.offer_amount) + " : " + request.getOfferAmount() + context.getString(R.string.dollar));

        // getDisplayLanguage() gives "English" only for English locales. Every other locale takes
        // the Arabic branch.
        if(!Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English")){
            int index = STApplication.countryNames.indexOf(request.getCountry());
            // Countries not found in countryNames (-1), or beyond the localized table, keep the
            // server name set above.
            if (index <= locations.size() - 1&&index>-1) {
                String loc = locations.get(index);
                location.setText(context.getString(R.string.location) + " :" + loc);
            }

            requestId.setText(context.getString(R.string.id) + ": #" + toArabicNumerals(request.requestId+""));
            creationDate.setText(formatArabicDate("EEE dd/MM/yyyy hh:mm a",formattedDate));
            offerAmount.setText(context.getString(R.string.offer_amount) + " : " + toArabicNumerals(request.getOfferAmount()+"") + " " + context.getString(R.string.dollar));

        }

        return listItemView;
    }

    /**
     * Every character is shifted by the same amount, so the input must contain only the digits
     * 0-9.
     */
    public String toArabicNumerals(String english) {

        //Define an empty StringBuilder object that will contain the Arabic numerals.
        StringBuilder arabic = new StringBuilder();

        //Create a for loop that will go through all the characters of the English number.
        for (int i = 0; i < english.length(); i++) {
            //Subtract 48 from the ASCII value of the character of the English Number, then add 1632 to it
            //and type cast the result as a char.  Add the result to the StringBuilder object by applying
            //the .append method on the previous StringBuilder object.
            arabic.append((char) (english.charAt(i) - 48 + 1632));
        }

        //Print the English number before the Arabic number.
        System.out.println("Number in English : " + english);

        //Return a String version of the StringBuilder object.
        System.out.println("Number In Arabic : " + arabic.toString());
        return arabic.toString();

    }

    /**
     * The text is parsed with the English pattern and printed again with the same pattern in an
     * Arabic locale, so month and day names are localized. Text that does not parse (such as the
     * empty date of a row whose creation date could not be read) is returned as it is.
     */
    public String formatArabicDate(String pattern, String date) {

        SimpleDateFormat englishFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Date latest = null;
        try {
            latest = englishFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (latest == null)
            return date;

        SimpleDateFormat arabicFormat = new SimpleDateFormat(pattern, new Locale("ar", "AR"));
        String date2 = arabicFormat.format(latest);
        System.out.println(".....arabicFormat..." + date2);

        return date2;

    }


}

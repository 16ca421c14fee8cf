/*
 * Turns each InterpreterRequest into a list row: it inflates or reuses the row layout, formats the
 * creation date, and fills the location, id and offer lines. The translated country names are
 * loaded once in the constructor in a fixed order and matched by index against
 * STApplication.countryNames. A country that is not in that list keeps its original text. The
 * language is checked again on every getView through the default locale.
 */
package com.ellalia.android.ellalia.interpreter;

import ae.ellalia.android.R;

import android.content.Context;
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
 * Adapter over a shared STApplication interpreter request list. Like EquipmentResultAdapter, it
 * localizes the country, the id and the date when the device language is not English.
 */
public class InterpreterResultAdapter extends ArrayAdapter<InterpreterRequest> {
    Context context;
    /**
     * Index i holds the translated name of entry i of STApplication.countryNames.
     */
    private ArrayList<String> locations = new ArrayList<>();

    public InterpreterResultAdapter(Context context, ArrayList<InterpreterRequest> interpreterList) {
        super(context, 0, interpreterList);
        this.context = context;
        // Order must match STApplication.countryNames.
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
        InterpreterRequest request = getItem(position);
        View listItemView = convertView;
        // Rows are recycled, so a reused convertView is filled again; every field, including the
        // offer's visibility, is set on every call.
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(
                    R.layout.interpreter_result_item, parent, false);
        }

        TextView location = (TextView) listItemView.findViewById(R.id.interpreterLocation);
        TextView requestId = (TextView) listItemView.findViewById(R.id.interpreterRequestId);
        TextView creationDate = (TextView) listItemView.findViewById(R.id.creationDate);
        TextView offerAmount = (TextView) listItemView.findViewById(R.id.interpreterOffer);

        // getDisplayLanguage returns the name in the device's own language, so this test is true
        // only when the default language is English.
        boolean english = Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("English");
        // Every language other than English formats the date with an Arabic locale.
        Locale dateLocale = english ? Locale.ENGLISH : new Locale("ar", "AR");
        String formattedDate = "";
        try {
            // Same reading as EquipmentResultAdapter: the time is taken as device-local and the
            // device zone offset is then added.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS", Locale.ENGLISH);
            Date myDate = inputFormat.parse(request.createdAt);
            // Example: on a device at UTC+4, a parsed time of 10:00 is shown as 14:00.
            Date shifted = new Date(myDate.getTime() + TimeZone.getDefault().getOffset(myDate.getTime()));
            formattedDate = new SimpleDateFormat("EEE dd/MM/yyyy hh:mm a", dateLocale).format(shifted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The offer is shown only for approved requests.
        offerAmount.setVisibility(request.getStatus().equalsIgnoreCase("Approved") ? View.VISIBLE : View.GONE);

        String country = request.getCountry();
        String id = request.getRequestId() + "";
        String amount = request.getOfferedAmount() + "";
        if (!english) {
            // indexOf gives -1 for an unknown country, and the upper bound also covers a
            // countryNames list longer than locations.
            int index = STApplication.countryNames.indexOf(country);
            if (index > -1 && index < locations.size())
                country = locations.get(index);
            // Numerals are converted only outside English, after the numbers have been turned into
            // strings.
            id = toArabicNumerals(id);
            amount = toArabicNumerals(amount);
        }

        location.setText(context.getString(R.string.location) + " :" + country);
        requestId.setText(context.getString(R.string.id) + ": #" + id);
        creationDate.setText(formattedDate);
        offerAmount.setText(context.getString(R.string.offer_amount) + " : " + amount + " " + context.getString(R.string.dollar));

        return listItemView;
    }

    /**
     * Shifts each digit 0-9 to its Arabic-Indic form.
     */
    private String toArabicNumerals(String english) {
        StringBuilder arabic = new StringBuilder();
        for (int i = 0; i < english.length(); i++)
            arabic.append((char) (english.charAt(i) - '0' + '\u0660'));
        return arabic.toString();
    }
}

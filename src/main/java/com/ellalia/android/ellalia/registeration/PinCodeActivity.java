/*
 * Takes a four-character pin spread over four single-character boxes and saves it through
 * AppPreferences. It then opens OfferActivity when STApplication.offers is non-empty, otherwise
 * HomeScreen. Each box's TextWatcher moves focus forward when the box holds one character. When a
 * box is emptied, the watcher clears one other non-empty box and sends focus back to box 1, then
 * recomputes whether the done menu item is enabled. The pin can be submitted through that menu
 * item, enabled only when all four boxes are non-empty, or through the keyboard's done action on
 * box 4, which checks the length itself. doneMenuItem is shared between the watchers and
 * onCreateOptionsMenu, which can run after the watchers first fire.
 */
package com.ellalia.android.ellalia.registeration;

import ae.ellalia.android.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.offer.OfferActivity;

/**
 * An activity to enter pin code
 */
public class PinCodeActivity extends AppCompatActivity {

    /**
     * Boxes are filled in order 1 to 4. Their texts are joined in that order to form the pin.
     */
    private EditText pinBox1, pinBox2,pinBox3,pinBox4;
    //done menu item needs to be global
    private MenuItem doneMenuItem;
    /**
     * Read only by the watchers of boxes 1 to 3 to decide whether focus moves to the next box. A
     * flag keeps its last value when a box's length is neither 0 nor 1.
     */
    private boolean pinBox4Filled=false,pinBox1Filled=false,pinBox2Filled=false,pinBox3Filled=false;
    private AppPreferences userSession;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_code);
        userSession= new AppPreferences(getApplicationContext());
        pinBox1 = (EditText)findViewById(R.id.pinCode1);
        pinBox2 = (EditText)findViewById(R.id.pinCode2);
        pinBox3 = (EditText)findViewById(R.id.pinCode3);
        pinBox4 = (EditText)findViewById(R.id.pinCode4);

        // The cursors are hidden because each box shows a single character. The focus listeners
        // below keep the selection at the end of the text.
        pinBox1.setCursorVisible(false);
        pinBox2.setCursorVisible(false);
        pinBox3.setCursorVisible(false);
        pinBox4.setCursorVisible(false);

        // Focus and an implicit keyboard request let typing start in box 1 at once, though the
        // input method may ignore an implicit request.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        pinBox1.requestFocus();
        imm.showSoftInput(pinBox1,InputMethodManager.SHOW_IMPLICIT);
        // Add text changed listener to edit box 1 to move focus to edit box 2 when typing a character
        pinBox1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying any box cascades. Each setText("") below fires the cleared box's
                // watcher, which clears another non-empty box. For example, with "1","2","3",""
                // and box 1 deleted, box 1 clears box 2, box 2 clears box 3, and box 3 finds
                // nothing left. All four boxes end empty, focus is on box 1, and done is disabled.
                if(pinBox1.getText().toString().length() == 1){
                    pinBox1Filled=true;
                }else if(pinBox1.getText().toString().length() == 0){
                    pinBox1Filled=false;
                    Log.d("length=",""+pinBox1.getText().toString().length());
                    if(!pinBox2.getText().toString().equals(""))
                        pinBox2.setText("");
                    else if(!pinBox3.getText().toString().equals(""))
                        pinBox3.setText("");
                    else if(!pinBox4.getText().toString().equals(""))
                        pinBox4.setText("");
                    pinBox1.requestFocus();
                }
                // This runs on every change while box 1 holds one character, so retyping box 1
                // also moves focus on to box 2.
                if(pinBox1Filled)
                    pinBox2.requestFocus();
                // Text restored after a rotation arrives before the menu exists; its creation sets the item.
                if (doneMenuItem == null)
                    return;
                // Done is enabled only when all four boxes are non-empty. The same test repeats in
                // every watcher and in onCreateOptionsMenu.
                if (pinBox1.getText().toString().equals("") || pinBox2.getText().toString().equals("") || pinBox3.getText().toString().equals("") || pinBox4.getText().toString().equals("") ) {

                    doneMenuItem.setEnabled(false);
                }
                else{
                    doneMenuItem.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        pinBox2.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // This is the same scheme as box 1, but an emptied box 2 clears box 1 first, then
                // 3, then 4, and a filled box 2 moves focus to box 3.
                if(pinBox2.getText().toString().length() == 1){
                    pinBox2Filled=true;
                }else if(pinBox2.getText().toString().length() == 0){
                    pinBox2Filled=false;
                    Log.d("length=",""+pinBox2.getText().toString().length());
                    if(!pinBox1.getText().toString().equals(""))
                        pinBox1.setText("");
                    else if(!pinBox3.getText().toString().equals(""))
                        pinBox3.setText("");
                    else if(!pinBox4.getText().toString().equals(""))
                        pinBox4.setText("");
                    pinBox1.requestFocus();
                }
                if(pinBox2Filled)
                    pinBox3.requestFocus();
                // This guard covers text restored before the menu exists, as in the first watcher.
                if (doneMenuItem == null)
                    return;
                if (pinBox1.getText().toString().equals("") || pinBox2.getText().toString().equals("") || pinBox3.getText().toString().equals("") || pinBox4.getText().toString().equals("") ) {

                    doneMenuItem.setEnabled(false);
                }
                else{
                    doneMenuItem.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        pinBox3.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // An emptied box 3 clears box 2 first, then 1, then 4, and the cascade empties the
                // rest. A filled box 3 passes focus to box 4.
                if(pinBox3.getText().toString().length() == 1){
                    pinBox3Filled=true;
                }else if(pinBox3.getText().toString().length() == 0){
                    pinBox3Filled=false;
                    if(!pinBox2.getText().toString().equals(""))
                        pinBox2.setText("");
                    else if(!pinBox1.getText().toString().equals(""))
                        pinBox1.setText("");
                    else if(!pinBox4.getText().toString().equals(""))
                        pinBox4.setText("");
                    pinBox1.requestFocus();
                }
                if(pinBox3Filled)
                    pinBox4.requestFocus();
                if (doneMenuItem == null)
                    return;
                if (pinBox1.getText().toString().equals("") || pinBox2.getText().toString().equals("") || pinBox3.getText().toString().equals("") || pinBox4.getText().toString().equals("") ) {

                    doneMenuItem.setEnabled(false);
                }
                else{
                    doneMenuItem.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        pinBox4.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                if(pinBox4.getText().toString().length() == 1){
                    pinBox3Filled=true;
                }else if(pinBox4.getText().toString().length() == 0){

                    // Box 4 has no next box, so it moves no focus forward. When emptied, it clears
                    // box 2, else 3, else 1, and the cascade empties the rest.
                    if(!pinBox2.getText().toString().equals(""))
                        pinBox2.setText("");
                    else if(!pinBox3.getText().toString().equals(""))
                        pinBox3.setText("");
                    else if(!pinBox1.getText().toString().equals(""))
                        pinBox1.setText("");
                    pinBox1.requestFocus();
                }
                if (doneMenuItem == null)
                    return;
                if (pinBox1.getText().toString().equals("") || pinBox2.getText().toString().equals("") || pinBox3.getText().toString().equals("") || pinBox4.getText().toString().equals("") ) {

                    doneMenuItem.setEnabled(false);
                }
                else{
                    doneMenuItem.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Gives the last box a done key on the keyboard. The listener below reacts to any editor
        // action without checking actionId.
        pinBox4.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pinBox4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Log.d("TEST RESPONSE2", "Action ID = "+actionId+"KeyEvent = "+event);
                    // For example, "1","2","","4" joins to "124", whose length of 3 is rejected.
                    String pinCode = pinBox1.getText().toString() + pinBox2.getText().toString() + pinBox3.getText().toString() + pinBox4.getText().toString();
                    // As with the done item, a pin with an empty box is not taken.
                    if (pinCode.length() < 4)
                        return true;
                    // The pin is saved before navigating, and this activity is not finished, so it
                    // stays beneath the next screen.
                    userSession.setPinCode(pinCode);
                    // A non-empty STApplication.offers sends the user to the offers screen first;
                    // otherwise they go straight to the home screen.
                    if(STApplication.offers.size()>0) {
                        Intent intent = new Intent(PinCodeActivity.this, OfferActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(PinCodeActivity.this, HomeScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                return true;

            }
        });

        // Whenever focus changes, the selection is put at the end of the text, so typing appends
        // rather than inserting before an existing character.
        pinBox1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                pinBox1.setSelection(pinBox1.getText().length());
            }
        });
        pinBox2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                pinBox2.setSelection(pinBox2.getText().length());
            }
        });
        pinBox3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                pinBox3.setSelection(pinBox3.getText().length());
            }
        });
        pinBox4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                pinBox4.setSelection(pinBox4.getText().length());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pin_code, menu);
        // Records the item for the watchers and sets its starting state from the boxes' current
        // text, which may have been restored after a rotation.
        doneMenuItem = menu.findItem(R.id.action_done);
        if (pinBox1.getText().toString().equals("") || pinBox2.getText().toString().equals("") || pinBox3.getText().toString().equals("") || pinBox4.getText().toString().equals("") ) {

            doneMenuItem.setEnabled(false);
        }
        else{
            doneMenuItem.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        //noinspection SimplifiableIfStatement
        if(id == R.id.action_done) {

            // No length check is needed here because the item can only be chosen while enabled,
            // which requires all four boxes to be non-empty. The navigation matches the keyboard
            // done path.
            String pinCode = pinBox1.getText().toString()+pinBox2.getText().toString()+pinBox3.getText().toString()+pinBox4.getText().toString();
            userSession.setPinCode(pinCode);
            if(STApplication.offers.size()>0) {
                Intent intent = new Intent(PinCodeActivity.this, OfferActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else{
                Intent intent = new Intent(PinCodeActivity.this, HomeScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return true;
        }


        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Drives the offer screen against a fake backend seeded with three translation requests: 51 and 53
 * are approved offers and 52 is still processing. Each test signs in, opens the screen the way the
 * offer notification does, and waits until offer 51 is shown. Accepting or rejecting then moves to
 * the next approved offer, or to the home screen after the last one. The tests check what the
 * screen shows, which inputs enable accept, what reply the server stores, and that failed posts
 * leave the offer and the saved address unchanged.
 */
package com.ellalia.android.ellalia.offer;

import android.content.Intent;
import android.view.View;

import com.ellalia.android.ellalia.AppConfig;
import com.ellalia.android.ellalia.AppPreferences;
import com.ellalia.android.ellalia.BackendRule;
import com.ellalia.android.ellalia.STApplication;
import com.ellalia.android.ellalia.home.HomeScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Locale;
import java.util.TimeZone;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    /**
     * Both timestamps carry a +0000 offset, so with the default zone forced to UTC the clock times
     * show unchanged: 08:30 becomes 08:30 AM and 14:00 becomes 02:00 PM.
     */
    private static final String DATES = "'created_at': '2026-03-01T08:30:00+0000', 'delivery_date': '2026-03-05T14:00:00+0000', ";

    @Rule
    public BackendRule backend = new BackendRule(seed("translation",
            request(51, "Approved", DATES + "'sourceLanguage': 'English', 'destLanguagesCollection': ['German', 'French'], 'isLegal': true, 'offered_amount': 200"),
            request(52, "Processing", DATES + "'sourceLanguage': 'Arabic', 'destLanguagesCollection': ['English']"),
            request(53, "Approved", DATES + "'sourceLanguage': 'Arabic', 'destLanguagesCollection': ['English'], 'offered_amount': 90")));

    private OfferActivity offer;

    @Before
    public void openOffers() {
        // This must be set before the activity formats any time; under another default zone the
        // times expected in answerOffers would shift.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The offers list is a static field that outlives a single test, so it is emptied here;
        // otherwise offers loaded by an earlier test could still be in it.
        STApplication.offers.clear();
        signInWithReferenceData();
        // As login and the "offer" notification start it: the offers are fetched from the server.
        offer = Robolectric.buildActivity(OfferActivity.class,
                new Intent().putExtra("title", "translationApproved")).setup().get();
        // Offer 51 is the first approved request, so its id appearing shows that the fetch has
        // landed.
        BackendRule.idleUntil(() -> shown(R.id.offerRequestNumber).equals("ID: #51"), 5000);
    }

    @Test
    public void answerOffers() throws Exception {
        assertEquals("English -> German,French 200$ Legal Stamp Required 01/03/2026 08:30 AM 05/03/2026 02:00 PM",
                shown(R.id.languages) + " " + shown(R.id.amount_offer) + " " + shown(R.id.offerIsLegal)
                        + " " + shown(R.id.creationDate) + " " + shown(R.id.deliveryDate));
        assertEquals(offer.getString(R.string.by_self), shown(R.id.shipmentMethod));
        click(R.id.acceptButton);
        // Request 52 is still Processing, so after 51 is answered the screen skips it and shows
        // 53.
        BackendRule.idleUntil(() -> shown(R.id.offerRequestNumber).equals("ID: #53"), 5000);
        // Accepting with self pickup and the default payment sets the request to Processing and
        // stores payment method 1 and shipment "self" in its reply.
        assertEquals("Processing 1 self", stored(51).optString("status") + " "
                + members(stored(51).getJSONObject("offerReply"), "paymentMethod", "shipment"));
        // Request 53 was seeded without an isLegal flag, so its legal line reads not required.
        assertEquals("90$ Legal Stamp not Required", shown(R.id.amount_offer) + " " + shown(R.id.offerIsLegal));

        click(R.id.rejectButton);
        BackendRule.idleUntil(() -> shadowOf(offer).peekNextStartedActivity() != null, 5000);
        // Rejecting stores status Rejected with reply status 0; since 53 was the last approved
        // offer, the home screen is started next.
        assertEquals("Rejected 0", stored(53).optString("status") + " " + stored(53).getJSONObject("offerReply").optString("status"));
        assertEquals(HomeScreen.class.getName(), shadowOf(offer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shipmentAndCardFieldsAreRequiredAndADeclinedCardKeepsTheOffer() throws Exception {
        View accept = offer.getWindow().getDecorView().findViewById(R.id.acceptButton);
        choose(find(R.id.shipmentMethods), offer.getString(R.string.shipment));
        // Choosing shipment alone leaves accept disabled; both the address and the location are
        // needed.
        assertFalse(accept.isEnabled());
        type(R.id.offerAddress, "12 Nile Street");
        assertFalse(accept.isEnabled());
        choose(find(R.id.offerLocation), offer.getString(R.string.egypt));
        assertTrue(accept.isEnabled());

        choose(find(R.id.paymentMethod), offer.getString(R.string.pay_with_credit_card));
        assertEquals(offer.getString(R.string.credit_card), shown(R.id.paymentMethod));
        // Switching to card payment disables accept again until holder, number, code, month and
        // year are all set; the check at 92 shows the year is the last missing piece.
        assertFalse(accept.isEnabled());
        type(R.id.cardHolder, "Sara Ali");
        type(R.id.cardNumber, "4111111111111111");
        type(R.id.securityCode, "123");
        choose(find(R.id.month), offer.getString(R.string.March));
        assertFalse(accept.isEnabled());
        choose(find(R.id.year), "2030");
        assertTrue(accept.isEnabled());

        click(R.id.acceptButton);
        // The server starts with card payments refused, so this accept ends in the payment error
        // toast and the offer stays on 51.
        BackendRule.idleUntil(() -> offer.getString(R.string.payment_error).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("ID: #51", shown(R.id.offerRequestNumber));
        assertEquals("Approved", stored(51).optString("status"));
        // The address was posted before the payment failed, and the customer record keeps it.
        assertEquals("12 Nile Street", backend.server().customer(EMAIL).optString("shipping_address"));

        backend.server().setCardPayments(true);
        click(R.id.acceptButton);
        BackendRule.idleUntil(() -> shown(R.id.offerRequestNumber).equals("ID: #53"), 5000);
        // With card payments on, the reply stores method 2, the card fields as typed, the expiry
        // as a two-digit month followed by a two-digit year, and shipment.
        assertEquals("Processing 2 Sara Ali 4111111111111111 123 0330 shipment", stored(51).optString("status") + " "
                + members(stored(51).getJSONObject("offerReply"), "paymentMethod", "cardHolder", "cardNumber", "secret", "expireDate", "shipment"));
    }

    @Test
    public void aFailedAnswerKeepsTheOfferAndTheSavedAddress() throws Exception {
        choose(find(R.id.shipmentMethods), offer.getString(R.string.shipment));
        type(R.id.offerAddress, "12 Nile Street");
        choose(find(R.id.offerLocation), offer.getString(R.string.egypt));
        // No network: the address post throws.
        String server = AppConfig.baseUrl;
        // Binding port 0 gets a free port; closing the socket at the end of the try leaves nothing
        // listening there, so requests to it fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        click(R.id.acceptButton);
        BackendRule.idleUntil(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()), 5000);
        AppConfig.baseUrl = server;
        // The server refuses the address post, then the reply.
        BackendRule.signIn(EMAIL, "wrong password");
        click(R.id.acceptButton);
        BackendRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        click(R.id.rejectButton);
        BackendRule.idleUntil(() -> offer.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()), 5000);
        // After both failures the offer is still 51 and the server still has it Approved; no
        // shipping address was saved locally, and a null address concatenates as "null".
        assertEquals("ID: #51 Approved null", shown(R.id.offerRequestNumber) + " " + stored(51).optString("status")
                + " " + new AppPreferences(offer).getShippingAddress());
    }

    @Test
    public void anOfferWhoseDatesCannotBeReadIsShownInArabic() throws Exception {
        // Only created_at of request 51 changes here; delivery_date keeps its seeded value, yet
        // both date fields are expected to stay blank in Arabic.
        stored(51).put("created_at", "2026-03-01T03:30:00-0500");
        Locale.setDefault(new Locale("ar"));
        STApplication.offers.clear();
        OfferActivity arabic = Robolectric.buildActivity(OfferActivity.class,
                new Intent().putExtra("title", "translationApproved")).setup().get();
        // Under the ar locale the id shows in Arabic-Indic digits, so the wait matches on the
        // suffix.
        BackendRule.idleUntil(() -> text(arabic.getWindow().getDecorView(), R.id.offerRequestNumber).endsWith("#٥١"), 5000);
        assertEquals("", text(arabic.getWindow().getDecorView(), R.id.creationDate) + text(arabic.getWindow().getDecorView(), R.id.deliveryDate));
    }

    private View find(int id) {
        return offer.getWindow().getDecorView().findViewById(id);
    }

    private String shown(int id) {
        return text(offer.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        find(id).performClick();
    }

    private void type(int id, String text) {
        ((android.widget.EditText) find(id)).setText(text);
    }

    /**
     * Scans the fake server's translation requests for the id. A missing id fails the test with an
     * AssertionError naming that id, instead of a null pointer failing later.
     */
    private JSONObject stored(int id) {
        for (JSONObject request : backend.server().requests("translation")) {
            if (request.optInt("id") == id) {
                return request;
            }
        }
        throw new AssertionError("no request " + id);
    }
}

/*
 * Drives the splash screen and the application start through Robolectric against a seeded
 * BackendRule, checking what each start stores and which screen it opens next. The first start
 * fills the country and language tables and the static id maps on STApplication. Later starts pick
 * their target from stored preferences in a fixed order of precedence, which
 * laterStartsRouteByWhatIsStored uncovers by removing one stored item at a time. The chosen
 * language is kept in AppPreferences and applied to the resources by STApplication.onCreate, so
 * the default locale is reset after every test.
 */
package com.ellalia.android.ellalia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ellalia.android.ellalia.database.DatabaseHelper;
import com.ellalia.android.ellalia.home.HomeScreen;
import com.ellalia.android.ellalia.offer.OfferActivity;
import com.ellalia.android.ellalia.registeration.CodeVerification;
import com.ellalia.android.ellalia.registeration.LoginActivity;
import com.ellalia.android.ellalia.registeration.SignUpLogin;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import ae.ellalia.android.R;

import static com.ellalia.android.ellalia.RequestForms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * Two customers and one approved translation request with an offered amount, so a start signed
     * in as the first customer finds an offer and a start signed in as the second does not.
     */
    @Rule
    public BackendRule backend = new BackendRule("{'customers': [{'email': '" + EMAIL + "', 'plainPassword': 'secret1'},"
            + " {'email': 'omar@example.com', 'plainPassword': 'secret2'}], 'requests': {'translation': ["
            + request(41, "Approved", "'offered_amount': 120, 'sourceLanguage': '1', 'destLanguagesCollection': ['2', '6']") + "]}}");

    private final STApplication app = (STApplication) RuntimeEnvironment.getApplication();
    private final AppPreferences preferences = new AppPreferences(app);

    @After
    public void englishAgain() {
        // Locale.setDefault is JVM-wide and outlives a test, so a test that switches to Arabic
        // would otherwise change the strings and formats that the next test reads.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void firstStartLoadsCountriesAndLanguages() {
        STSplashActivity splash = Robolectric.buildActivity(STSplashActivity.class).setup().get();
        // The splash loads over the network off the main thread, so the test waits up to 5000 ms
        // for it to finish before reading the next activity or the tables.
        BackendRule.idleUntil(splash::isFinishing, 5000);

        assertEquals(ChooseLanguageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        assertEquals(9, DatabaseUtils.queryNumEntries(db, "countriesTable"));
        assertEquals(12, DatabaseUtils.queryNumEntries(db, "languagesTable"));
        assertEquals("9", STApplication.countryIdsByName.get("United Arab Emirates"));
        assertEquals("6", STApplication.languageIdsByName.get("French"));
        // The flag is cleared only after a completed first start, so the next start takes the
        // stored-data route instead of downloading again.
        assertFalse(preferences.isFirstTime());

        // A later version's upgrade empties both tables.
        new DatabaseHelper(app).onUpgrade(db, 1, 2);
        // Counting both tables in one sum checks that neither of them keeps a row.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "countriesTable") + DatabaseUtils.queryNumEntries(db, "languagesTable"));
    }

    @Test
    public void withoutNetworkTheSplashCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the splash gives up at once, before any request, so the asserts
        // need no idling.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        STSplashActivity splash = Robolectric.buildActivity(STSplashActivity.class).setup().get();
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // So does a first start whose countries don't come (a path that answers 404).
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clears the earlier toast so the assertion below can only pass on a toast shown by the
        // second splash.
        ShadowToast.reset();
        // Appending a path segment to the shared base URL makes the country request answer 404,
        // which the splash handles the same way as a missing network.
        AppConfig.baseUrl += "nowhere/";
        STSplashActivity failed = Robolectric.buildActivity(STSplashActivity.class).setup().get();
        BackendRule.idleUntil(failed::isFinishing, 5000);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failed).getNextStartedActivity());
    }

    @Test
    public void laterStartsRouteByWhatIsStored() {
        signInWithReferenceData();
        STApplication.offers.clear();
        // Each step below removes one stored item, so the asserted screens follow the splash's
        // precedence: a pending verification code first, then a stored offer, then a signed-in
        // home, then login, then language choice.
        preferences.setVerificationCode("12345");
        assertEquals(CodeVerification.class.getName(), route());
        assertEquals("2", STApplication.countryIdsByName.get("Egypt"));
        assertEquals("6", STApplication.languageIdsByName.get("French"));

        preferences.setVerificationCode(null);
        assertEquals(OfferActivity.class.getName(), route());
        // The request's source id 1 and destination ids 2 and 6 come back as names, so the offer
        // is built from the language table that signInWithReferenceData filled.
        assertEquals("41 120 English -> Arabic,French", STApplication.offers.get(0).getRequestId() + " "
                + STApplication.offers.get(0).getOfferedAmount() + " " + STApplication.offers.get(0).getLanguages());

        STApplication.offers.clear();
        // This customer has no seeded requests, so no offer is found and the route falls through
        // to the home screen.
        BackendRule.signIn("omar@example.com", "secret2");
        assertEquals(HomeScreen.class.getName(), route());
        preferences.setUserLoggedIn(false);
        assertEquals(LoginActivity.class.getName(), route());
        preferences.setUserEmail(null);
        assertEquals(ChooseLanguageActivity.class.getName(), route());
    }

    @Test
    public void chosenLanguageIsStoredAndAppliedAtTheNextStart() {
        ChooseLanguageActivity screen = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        choose(screen.findViewById(R.id.language), screen.getString(R.string.choose_language_arabic));
        assertEquals("ar", preferences.getLocalLanguage());
        // The heading is already in Arabic right after the choice, before the screen is left.
        assertEquals("اختر لغتك", text(screen.getWindow().getDecorView(), R.id.choosLanguageText));
        screen.findViewById(R.id.selectButton).performClick();
        assertEquals(SignUpLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        Locale.setDefault(Locale.US);
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.US);
        app.getResources().updateConfiguration(english, app.getResources().getDisplayMetrics());
        assertEquals("Select", app.getString(R.string.select));
        // The resources were put back to English just above; running onCreate again reads the
        // stored "ar" and switches them, as a new process start would.
        app.onCreate();
        assertEquals("اختيار", app.getString(R.string.select));
    }

    /** Starts the app again (tables filled) and gives the screen that the splash opens. */
    private static String route() {
        STSplashActivity splash = Robolectric.buildActivity(STSplashActivity.class).setup().get();
        // Advances the main looper by two seconds of fake time so that work the splash posts with
        // a delay runs before the wait for the network answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BackendRule.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}

/*
 * Field views are created directly on a Robolectric activity and driven by setText and then
 * validate, so each rule is checked without a server or a screen. The second test first commits
 * two saved preferences. It then builds a complete request view and reads its fields back through
 * collect. Because collect walks the views depth first, indexes 0 to 3 are the day, the time, the
 * name and the email.
 */
package com.aldevex.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldevex.BaseApplication;
import com.aldevex.listingdetails.views.FormDateField;
import com.aldevex.listingdetails.views.FormUserInputField;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The request form's field rules: required, minimum length, email and phone routines, an unchosen
 * day, and the values a form starts with.
 */
@RunWith(RobolectricTestRunner.class)
public class FormValidationTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity.
     * setup takes it through create, start and resume, and it serves as the views' context.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fieldRules()
    {
        FormUserInputField name = new FormUserInputField(activity);
        name.setValidation(null, 2, true);
        assertFalse(name.validate());
        // Three spaces fail just like empty text, so the field behaves as if the input were
        // trimmed before the required and length checks.
        name.setText("   ");
        assertFalse(name.validate());
        name.setText("R");
        assertFalse(name.validate());
        name.setText(" Robin ");
        assertTrue(name.validate());
        name.setUrlParam("name");
        // The value sent as the URL parameter is the trimmed text, "Robin" rather than " Robin ".
        assertEquals("Robin", name.getUrlParamAndValue().second);

        FormUserInputField optionalEmail = new FormUserInputField(activity);
        optionalEmail.setValidation("email", 0, false);
        // An empty optional email passes. Once text is present, the email routine applies, as
        // "robin@" shows.
        assertTrue(optionalEmail.validate());
        optionalEmail.setText("robin@");
        assertFalse(optionalEmail.validate());
        optionalEmail.setText("robin.hale@example.com");
        assertTrue(optionalEmail.validate());

        FormUserInputField phone = new FormUserInputField(activity);
        phone.setValidation("phone", 0, true);
        // A seven-digit number with no area code is refused, while the same number with "(541)" in
        // front passes.
        phone.setText("555-0172");
        assertFalse(phone.validate());
        phone.setText("(541) 555-0172");
        assertTrue(phone.validate());

        FormDateField day = new FormDateField(activity);
        day.setValidation(null, 0, true);
        // The placeholder text alone leaves the day unchosen. The test sets real text and raises
        // the selected flag before it expects a pass, and getValue then returns that text.
        day.setText("Choose a day");
        assertFalse(day.validate());
        day.setText("Saturday, Dec 19");
        day.setOptionHasBeenSelected(true);
        assertTrue(day.validate());
        assertEquals("Saturday, Dec 19", day.getValue());
    }

    @Test
    public void formStartsWithSavedValues() throws Exception
    {
        BaseApplication.getAppPrefs().edit().putString("email", "casey.morgan@example.com")
                .putString("requestFormPreference_name", "Casey Morgan").commit();
        HomeAnnotation listing = new HomeAnnotation(new JSONObject("{'listingId': 'LK1', 'mlsNumber': '224016'}"), "Demo");
        // the showing form, as the details screen builds it
        RequestInfoView form = new RequestInfoView(activity, listing, true, false, true, 2);
        List<View> fields = new ArrayList<View>();
        collect(form, fields);
        assertEquals("Casey Morgan", ((EditText) fields.get(2)).getText().toString());
        assertEquals("casey.morgan@example.com", ((EditText) fields.get(3)).getText().toString());
        // the day chosen on the open house is preselected, the time is not
        Calendar day = Calendar.getInstance();
        // The expected day is today plus two, formatted with the default locale in the same "EEEE,
        // MMM d" pattern the day field shows.
        day.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(day.getTime()), ((FormDateField) fields.get(0)).getValue());
        assertEquals("", ((FormDateField) fields.get(1)).getValue());
    }

    /** The form's date fields and text boxes, top to bottom. */
    private static void collect(View view, List<View> fields)
    {
        // A matched view is added without looking inside it, so views nested in a date field are
        // never listed on their own. That is why this check runs before the ViewGroup branch.
        if (view instanceof EditText || view instanceof FormDateField)
        {
            fields.add(view);
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}

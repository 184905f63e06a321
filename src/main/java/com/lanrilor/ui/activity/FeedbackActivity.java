/*
 * Collects a rating, category, email, name and message for feedback. Once the text fields
 * validate, FeedbackEmailHelper builds an email intent from them, along with the screenshot path
 * from the launch extras. onCreate binds the views, fills the category spinner and installs
 * listeners that store the rating and category in fields. submit reads the text fields, marks
 * errors, and only on success starts the intent and finishes. onDestroy always sets the shake
 * feedback manager's capturing flag to false, whether the activity ends by submitting or
 * otherwise.
 */
package com.lanrilor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.core.R;
import com.lanrilor.feedback.FeedbackAdapter;
import com.lanrilor.feedback.FeedbackEmailHelper;
import com.lanrilor.feedback.FeedbackItem;
import com.lanrilor.feedback.ShakeFeedbackManager;

import java.util.ArrayList;

public class FeedbackActivity extends Activity {

    private RatingBar ratingBar;
    private Button submitButton;
    private EditText emailField;
    private EditText nameField;
    private EditText messageField;
    private TextView heading;
    private Spinner categorySpinner;
    /**
     * Built from R.array.category_array. Only the last entry gets the flag true, and that entry is
     * preselected.
     */
    private ArrayList<FeedbackItem> categories;

    private String email;
    private String name;
    private String message;
    private String payload;
    private String screenshotPath;
    private String rating;
    private String category;

     /**
      * These flags only trigger reminder toasts and don't change valid. Submit can therefore
      * proceed with category or rating still null if the user never set them.
      */
     private boolean categorySelected = false;
     private boolean ratingChanged = false;
     private boolean valid = true;

     /**
      * Counts onItemSelected calls. The first call comes from the spinner's initial selection, so
      * it is not treated as a user choice.
      */
     private int selectionCount = 0;

    private FeedbackAdapter categoryAdapter;
    private FeedbackEmailHelper payloadBuilder;


    private void submit() {
        // Reset on every attempt so errors from an earlier try don't block this one. Each failing
        // text check sets it back to false.
        valid = true;

        if (!categorySelected) {
            Toast.makeText(getApplicationContext(), FeedbackActivity.this.getResources().getString(R.string.select_catergory), Toast.LENGTH_SHORT).show();
        }
        if (!ratingChanged) {
            Toast.makeText(getApplicationContext(), FeedbackActivity.this.getResources().getString(R.string.select_rating), Toast.LENGTH_SHORT).show();
        }

        // email field
        email = emailField.getText().toString();
        // An empty field and a malformed address get different messages. For example, "a@b" fails
        // Patterns.EMAIL_ADDRESS, which requires a dotted domain.
        if (email == null || email.isEmpty()) {
            emailField.setError(this.getResources().getString(R.string.enter_email));
            valid = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(this.getResources().getString(R.string.enter_correct_email));
            valid = false;
        }

        name = nameField.getText().toString();
        if (name == null || name.isEmpty()) {
            nameField.setError(this.getResources().getString(R.string.enter_name));
            valid = false;
        }

        message = messageField.getText().toString();
        if (message == null || message.isEmpty()) {
            messageField.setError(this.getResources().getString(R.string.enter_message));
            valid = false;
        }

        // All three text checks run first, so every invalid field shows its error at once instead
        // of stopping at the first.
        if (valid) {
            payload = payloadBuilder.formatFeedback(rating, email, name, category, message);
            Intent j = payloadBuilder.buildEmailIntent(getApplicationContext(), screenshotPath, payload);
            startActivity(j);
            finish();
        }


    }

    /**
     * Requires category_array to have at least one entry, because items[items.length - 1] is read
     * unconditionally.
     */
    private void populateCategories() {
        String[] items = FeedbackActivity.this.getResources().getStringArray(R.array.category_array);

        categories = new ArrayList<FeedbackItem>();

        for (int j = 0; j < items.length - 1; j++) {
            FeedbackItem item = new FeedbackItem(items[j], false);
            categories.add(item);
        }

        // The final array item is added with flag true, and every earlier item with false.
        FeedbackItem item = new FeedbackItem(items[items.length - 1], true);
        categories.add(item);

        categoryAdapter = new FeedbackAdapter(getApplicationContext(), 0, categories);

        categorySpinner.setAdapter(categoryAdapter);
        // The spinner later reports this initial selection as one onItemSelected call, which the
        // selectionCount > 1 check skips.
        categorySpinner.setSelection(categories.size() - 1);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_alt);

        // Without extras, screenshotPath stays null and is passed to buildEmailIntent as null.
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            screenshotPath = b.getString("screenshot_path");
        }

        payloadBuilder = new FeedbackEmailHelper();
        heading = (TextView) findViewById(R.id.heading);
        emailField = (EditText) findViewById(R.id.email);
        nameField = (EditText) findViewById(R.id.name);
        messageField = (EditText) findViewById(R.id.message);
        submitButton = (Button) findViewById(R.id.submit);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        categorySpinner = (Spinner) findViewById(R.id.category);
        populateCategories();
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
             public void onClick(View v) {
                submit();
            }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                 // Example: the initial callback raises the count to 1 and is ignored. The user's
                 // first pick raises it to 2 and sets category.
                 selectionCount++;
                if (selectionCount > 1) {
                    categorySelected = true;
                    // Only positions inside the list update category. Any other position leaves
                    // the previous value in place.
                    if (position < categories.size()) {
                        category = categories.get(position).getText() ;
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                // Only the flag is cleared; category keeps its last value.
                categorySelected = false;
            }
        });


        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingChanged = true;
                // Stored as the float's string form, so 4.0 becomes "4.0". fromUser is ignored, so
                // a programmatic change counts as rated too.
                FeedbackActivity.this.rating = "" + rating;
            }
        });


    }

    @Override
    protected void onDestroy(){
        // Runs however the activity ends, including the finish after a successful submit.
        super.onDestroy();
        //resume shake manager
        ShakeFeedbackManager.getInstance(getApplicationContext()).setCapturing(false);
    }


}

/*
 * Collects search criteria and opens ProductList2 with them as intent extras. The product type is
 * chosen from a four-item dialog and keywords are typed freely. current_type holds the chosen
 * type's index, with -1 meaning none, and search_type is sent only when it is 0 or more. The clear
 * buttons empty their fields, and the type one also resets current_type. onActivityResult copies
 * country and city names into the region and district fields when request code 2122 returns.
 */
package com.zennonix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;

public class ProductSearch extends Base {

    ProgressDialog progressDialog;
    ProcessDialogAsyncTask processDialogAsyncTask = null;
    /**
     * Index of the chosen type, 0 to 3, set by typeDialog. -1 means no type, and then search_type
     * is left out of the search intent.
     */
    int current_type = -1;
    int roomId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HashMap<String, Object> account = this.getAccount();
        if (account != null) {
            int mid = (int) account.get("id");
        }
        // The layout is set after super.onCreate and before any findViewById call, because the
        // lookups need it.
        setContentView(R.layout.product_search);
        TextView title = this.findViewById(R.id.title_textview);
        title.setText(R.string.title_search);
        this.initButton();

        // Each optional view is null-checked because the layout may not contain it.
        View district_textview = this.findViewById(R.id.district_textview);
        if (district_textview != null) {
            district_textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    districtDialog();
                }
            });
        }
        View type_textview = this.findViewById(R.id.type_textview);
        if( type_textview != null ) {
            type_textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    typeDialog();
                }
            });
        }
        View search_button = this.findViewById(R.id.search_button);
        if (search_button != null) {
            // Builds the search intent: search_type is the index as a string, for example "2", and
            // search_key is the raw keyword text, which may be empty. FLAG_ACTIVITY_CLEAR_TOP
            // brings an existing ProductList2 forward and closes the activities above it instead
            // of stacking a new one.
            search_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("register button:onClick");
                    TextView name_textview = findViewById(R.id.name_textview);
                    String product_type = ((TextView) findViewById(R.id.type_textview)).getText().toString();
                    if (product_type == null || "".equals(product_type)) {
                    } else {
                        try {
                            // UTF-8 encoding turns a space into "+". If encoding fails, the
                            // exception is printed and the raw text is kept.
                            product_type = URLEncoder.encode(product_type, "UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String key_words = (((TextView) findViewById(R.id.key_textview)).getText().toString());
                    Intent intent = new Intent(ProductSearch.this, ProductList2.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (current_type >= 0) intent.putExtra("search_type", String.valueOf(current_type));
                    intent.putExtra("search_key", key_words);
                    startActivity(intent);
                    overridePendingTransition(R.drawable.moveout, R.drawable.movein);
                }
            });
        }

        // Clearing the type text also resets current_type, so the next search omits search_type.
        View remove_type_button = this.findViewById(R.id.remove_type_button);
        if (remove_type_button != null) {
            remove_type_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textview = findViewById(R.id.type_textview);
                    textview.setText("");
                    current_type = -1;
                }
            });
        }

        View remove_district_button = this.findViewById(R.id.remove_district_button);
        if (remove_district_button != null) {
            remove_district_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textview = findViewById(R.id.district_textview);
                    textview.setText("");
                }
            });
        }
        View remove_amount_button = this.findViewById(R.id.remove_amount_button);
        if (remove_amount_button != null) {
            remove_amount_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textview = findViewById(R.id.amount_textview);
                    textview.setText("");
                }
            });
        }
        View remove_key_button = this.findViewById(R.id.remove_key_button);
        if (remove_key_button != null) {
            remove_key_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView textview = findViewById(R.id.key_textview);
                    textview.setText("");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps a checked box to 1 and an unchecked one to 0.
     */
    public int getCheck(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            return 1;
        }
        return 0;
    }

    @Override
    protected void onActivityResult(int request, int results, Intent intent) {
        System.out.println("onActivityResult request = " + request);
        // Only request code 2122 is handled. If the intent or its extras are null, the exception
        // is caught and printed and the fields are left unchanged.
        if (request == 2122) {
            try {
                String country_name = intent.getExtras().getString("country_name");
                String city_name = intent.getExtras().getString("city_name");
                String street_name = intent.getExtras().getString("street_name");
                ((TextView) findViewById(R.id.region_textview)).setText(country_name);
                ((TextView) findViewById(R.id.district_textview)).setText(city_name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Alert that shows the message passed to its constructor under an empty title. OK only
     * dismisses it.
     */
    class MessageAlertDialog extends CustomAlertDialog {
        String message;

        public MessageAlertDialog(String message, Context context) {
            super(context);
            this.message = message;
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void setOkButtonOnClick() {
            this.dismiss();
        }
    }

    /**
     * Shows a modal spinner with the given message. After 8000 ms in the background it calls
     * close, which dismisses the activity's shared progressDialog and sets it to null.
     */
    public class ProcessDialogAsyncTask extends AsyncTask<String, Void, Object> {
        String message = "";

        public ProcessDialogAsyncTask(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            System.out.println("000");
            // Any earlier dialog is cancelled first, so the field holds at most one dialog.
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.cancel();
                progressDialog = null;
            }
            // Indeterminate is true and cancelable is false, so the spinner stays until close
            // runs.
            progressDialog = ProgressDialog.show(ProductSearch.this, "", message, true, false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            System.out.println("001");
        }

        @Override
        protected Object doInBackground(String... params) {
            System.out.println("[log:ProgressDialogAsyncTask:doInBackground] 000");
            try {
                Thread.sleep(8000);
            } catch (Exception e) {
            }
            this.close();
            return null;
        }

        /**
         * The null check lets close be called more than once. After the first call progressDialog
         * is null and later calls do nothing.
         */
        public void close() {
            System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 001");
            if (progressDialog != null) {
                System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 002");
                progressDialog.dismiss();

                if (progressDialog.isShowing())
                    progressDialog.cancel();
                progressDialog = null;
                System.out.println("[log][ProgressDialogAsyncTask][doInBackground] 003");
            }
        }

        @Override
        protected void onPostExecute(Object arg) {
        }
    }

    private void districtDialog() {
    }

    private void typeDialog0() {
    }
    private void typeDialog() {
        // The four labels come from string resources. Choosing one puts its text in the type field
        // and its index in current_type: the third item gives 2.
        final String strs[] = { getString(R.string.type0), getString(R.string.type1), getString(R.string.type2), getString(R.string.type3) };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 設置對話框標題
        builder.setTitle(getString(R.string.type));
        // 為對話框設置一個項目列表
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView textview = findViewById(R.id.type_textview);
                textview.setText(strs[which]);
                current_type = which;
            }
        } ;
        // The neutral button has no action of its own, so pressing it just closes the dialog and
        // leaves current_type unchanged.
        DialogInterface.OnClickListener neutral_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        } ;
        // 設置對話框的按鈕
        builder.setItems(strs, listener);
        builder.setNeutralButton(getString(R.string.cancel), neutral_listener);
        // 建立對話框
        builder.show();
    }
}

package polis.app.callrecorder.billing;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;

import polis.app.callrecorder.R;
import polis.app.callrecorder.store.AppSettings;

/**
 * Offers the premium upgrade and buys it through the store. Only a paid answer sets the premium
 * flag that every gate reads through AppSettings.isPoint.
 */
public class BuyPremiumActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        final AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        // The theme has to be applied before super.onCreate and setContentView.
        if (settings.isDarkTheme())
        {
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.upgrade));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        View ad = findViewById(R.id.adView);
        ad.setVisibility(View.GONE);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        TextView description = new TextView(this);
        description.setText(R.string.premium_description);
        content.addView(description);

        Button buyButton = new Button(this);
        buyButton.setText(R.string.buy);
        buyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (InAppBilling.purchasePremium())
                {
                    settings.setPoint(true);
                    Toast.makeText(BuyPremiumActivity.this, R.string.premium_purchased, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    Toast.makeText(BuyPremiumActivity.this, R.string.premium_not_purchased, Toast.LENGTH_LONG).show();
                }
            }
        });
        content.addView(buyButton);

        ((ViewGroup) findViewById(R.id.content_main)).addView(content);
    }
}

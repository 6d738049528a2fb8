/*
 * Shows a donation screen. onCreate builds a scrolling column with a logo, a prompt and an
 * optional message field, then connects the Billing client. When setup succeeds, queryProducts
 * fetches details for the product ids in skuIconIds and adds one card per product, cheapest first;
 * when setup fails, a single card that opens a web donation page is added instead. Tapping a
 * product card starts the billing flow and records the product in selectedSku. Completed purchases
 * arrive in the PurchasesUpdatedListener, where acknowledgePurchase consumes them and
 * ContentEnvironment.sendFeedback reports them with the user's message and device details.
 */
package org.drarivan.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;
import org.drarivan.app.components.UiHelper;
import org.drarivan.app.components.web.WebViewActivity;

public class DonateActivity extends AppCompatActivity
{
  /**
   * Created in onCreate before connectBilling runs, so the billing callbacks that hide it or read
   * its text find it set.
   */
  EditText messageInput;

  /**
   * Holds the last product whose billing flow was launched; handlePurchase adds its title and
   * price to the report subject and leaves them out while it is null.
   */
  private SkuDetails selectedSku;

  /**
   * Product cards are appended after the logo, prompt and message field that this column starts
   * with.
   */
  LinearLayout productList;

  private BillingClient billingClient;


  /**
   * Maps each product id to its icon drawable; the keys are also the exact ids queried in
   * queryProducts, so an entry here both requests a product and gives its card an icon.
   */
  static HashMap skuIconIds = new HashMap();
  static
  {
    skuIconIds.put("donate_coffee", R.drawable.twotone_emoji_food_beverage_black_48);
    skuIconIds.put("donate_coffee_cake", R.drawable.twotone_bakery_dining_black_48);
    skuIconIds.put("donate_coffee_donuts", R.drawable.twotone_cake_black_48);
  }


  /**
   * Consumes the purchase through the Billing library so it can be bought again. Returns without
   * consuming unless the purchase state is PURCHASED.
   */
  private static void acknowledgePurchase(final Context ctx, final BillingClient billingClient, final Purchase purchase, final boolean toast)
  {
    try
    {
      // Pending or unspecified purchases return here unconsumed, so no thank-you toast appears for
      // them.
      if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)  return;

      ConsumeResponseListener l = new ConsumeResponseListener()
      {
        @Override
        public void onConsumeResponse(BillingResult br, String token)
        {
          // Response code 0 is OK; on any other code the listener does nothing.
          if (br.getResponseCode() == 0)
          try
          {
            System.out.println(">>> Billing client: Acknowledge Purchase: " + purchase);

            if(toast) Toast.makeText(ctx, "Thank you for your support!", Toast.LENGTH_SHORT).show();
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }
        }
      };

      // consumeAsync returns at once, and the toast appears from the listener only after
      // consumption succeeds.
      billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), l);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();

      // The toast flag also decides whether a failure is shown in an alert.
      if(toast) UiHelper.showAlert(ctx, "Error", ex.getMessage());
    }
  }


  final void launchPurchaseFlow(SkuDetails sku)
  {
    try
    {
      BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sku).build();

      // This only opens the purchase screen; the outcome arrives later through the
      // PurchasesUpdatedListener set up in connectBilling.
      BillingResult res = billingClient.launchBillingFlow(this, params);

      res.getResponseCode();

      // Recorded so handlePurchase can name the product in the report.
      selectedSku = sku;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      UiHelper.showAlert(this, "Error", ex.getMessage());
    }
  }


  // Adds a clickable product card; without SKU details it links to the web donation page.
  private void addProductView(SkuDetails sku)
  {
    // Posted to the list's queue so that views are changed on the UI thread, whatever thread the
    // billing callback runs on.
    productList.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          LinearLayout box1, box2, card;
    
          // The cast unboxes the map lookup, so every queried product id needs an entry in
          // skuIconIds; a null sku gets the cake icon.
          int icon = sku == null ? R.drawable.twotone_cake_black_48 : (int)skuIconIds.get(sku.getSku());
    
          String title = sku == null ? "Buy Me a Coffee" : sku.getTitle();
          String price = sku == null ? null : sku.getPrice();
    
          TextView lbl1, lbl2;
    
          lbl1 = UiHelper.createStyledLabel(DonateActivity.this, title, R.dimen.text_sz_title, 0, 6);
          lbl2 = UiHelper.createStyledLabel(DonateActivity.this, price, R.dimen.text_sz_label, 0, 2);
    
          ImageView imageView = UiHelper.createImageView(DonateActivity.this, icon, false);
    
          lbl1.setTypeface(null, Typeface.BOLD);
          // The fallback card has no price, so its label is hidden; each call also sets the
          // message field's visibility, so the last card added decides whether it shows.
          lbl2.setVisibility(sku == null ? View.GONE : View.VISIBLE);
    
          messageInput.setVisibility(sku == null ? View.GONE : View.VISIBLE);
    
          // An icon sits beside a column of title and price; box2 first names that column and is
          // then reused for the outer row, which pads each card 16 at the top.
          box1 = UiHelper.createHorizontalRow(DonateActivity.this, false, imageView, box2 = UiHelper.createVerticalRow(DonateActivity.this, lbl1, lbl2));
    
          productList.addView(box2 = UiHelper.createVerticalRow(DonateActivity.this, card = UiHelper.createVerticalRow(DonateActivity.this, box1)));
    
          card.setBackgroundResource(R.drawable.card_box_subtle);
          UiHelper.setPadding(DonateActivity.this, 0, 16, 0, 0, box2);
    
          UiHelper.setPadding(DonateActivity.this, 16, 16, 16, 16, imageView);
    
          box1.setGravity(Gravity.CENTER_VERTICAL);
    
    
          card.setClickable(true);
    
          card.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // A product card starts the billing flow, while the fallback card opens the donation
              // page in WebViewActivity.
              if(sku != null)
              launchPurchaseFlow(sku);
              else
                WebViewActivity.start(DonateActivity.this, "Buy Me a Coffee", "https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID", true);
            }
          });
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
          UiHelper.showAlert(DonateActivity.this, "Error", ex.getMessage());
        }
      }
    });
  }


  public static String getDeviceInfo(Context ctx)
  {
    try
    {
      StringBuilder sb = new StringBuilder();

      // Each entry begins with a newline, so the result can be appended straight under the Device
      // heading in handlePurchase.
      sb.append("\nID: ").append(android.os.Build.ID);
      sb.append("\nMANUFACTURER: ").append(android.os.Build.MANUFACTURER);
      sb.append("\nMODEL: ").append(android.os.Build.MODEL);
      sb.append("\nPRODUCT: ").append(android.os.Build.PRODUCT);
      sb.append("\nUSER: ").append(android.os.Build.USER);

      String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
      sb.append("\nANDROID ID: ").append(android_id);

      return sb.toString();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }

    // Reached only if reading a value throws, in which case callers append nothing.
    return "";
  }


  private void handlePurchase(Purchase purchase)
  {
    try
    {
      // Consumption is started before the report is built, and its outcome arrives later in the
      // consume listener.
      acknowledgePurchase(this, billingClient, purchase, true);


      String msg = "In-App Purchase:";
      // A missing field gives "-"; otherwise the text is quoted, for example 'Thanks!'.
      String c = "\nUser Message: " + (messageInput == null ? "-" : "'" + messageInput.getText() + "'");

      // A failure while gathering product or device details still lets the partly built report be
      // sent below.
      try
      {
        if (selectedSku != null)
        {
          msg += " " + selectedSku.getTitle();
          // The subject becomes "In-App Purchase: " plus the title, then the formatted price and
          // currency code in parentheses.
          msg += " (" + selectedSku.getPrice() + " " + selectedSku.getPriceCurrencyCode() + ")";
        }

        c += "\n\n-----------------Product------------------\n";
        c += "\nPurchase Order-ID: " + purchase.getOrderId();
        c += "\nPurchase Package: " + purchase.getPackageName();
        c += "\nBilling Package: " + billingClient.getClass().getName();
        c += "\nApp Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;


        c += "\n\n-----------------Device-------------------\n";

        c += getDeviceInfo(this);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }

      ContentEnvironment.sendFeedback(msg, c);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();

      UiHelper.showAlert(this, "Error", ex.getMessage());
    }
  }


  private void connectBilling()
  {
    // Repeated calls keep the one existing client and connection.
    if(billingClient == null)
    {
      PurchasesUpdatedListener pul = new PurchasesUpdatedListener()
      {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
          // For code 0, each returned purchase is consumed and reported separately.
          if (billingResult.getResponseCode() == 0 && purchases != null)
          {
            for (Purchase purchase : purchases)
            {
              handlePurchase(purchase);
            }
          }
          else if (billingResult.getResponseCode() == 1)
          {
            // Response code 1: the user cancelled the purchase flow, nothing to do.
          }
          else
          {
            // Other response codes are ignored.
          }
        }
      };

      billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(pul).build();

      BillingClientStateListener bcsl = new BillingClientStateListener()
        {
          @Override
          public void onBillingSetupFinished(BillingResult br)
          {
            System.out.println(">>> Billing client: " + br.getDebugMessage());

            // On success the product cards are loaded; any failure code adds the web donation
            // card, so a failed connection still leaves one way to donate.
            if (br.getResponseCode() == 0)
            {
              System.out.println(">>> Billing client successfully set up.");

              queryProducts();
            }
            else
            {
              addProductView(null);
            }
          }

          @Override
          public void onBillingServiceDisconnected()
          {
            System.out.println(">>> Billing service disconnected.");
          }
        };

      // Connects asynchronously; onBillingSetupFinished runs once the attempt completes.
      billingClient.startConnection(bcsl);
    }
  }


  private void queryProducts()
  {
    try
    {
      ArrayList skuList = new ArrayList(skuIconIds.keySet());
      SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

      // The ids are queried as one-time in-app products.
      params.setSkusList(skuList).setType("inapp");

      SkuDetailsResponseListener psdl = new SkuDetailsResponseListener()
      {
        @Override
        public void onSkuDetailsResponse(BillingResult br, List skuDetailsList)
        {
          // A null list adds no cards, not even the web fallback.
          if (skuDetailsList == null) return;

          // Sorted by getPriceAmountMicros in ascending order, for example 990000 (0.99) before
          // 2490000 (2.49).
          SkuDetails[] sortedArray = (SkuDetails[])skuDetailsList.toArray(new SkuDetails[skuDetailsList.size()]);
          // Cheapest product first.
          Arrays.sort(sortedArray, new Comparator<SkuDetails>()
                              {
                                public int compareDetails(SkuDetails details, SkuDetails details1)
                                {
                                  return Long.compare(details.getPriceAmountMicros(), details1.getPriceAmountMicros());
                                }

                                @Override
                                public int compare(SkuDetails details, SkuDetails details1)
                                {
                                  return compareDetails(details, details1);
                                }
                              }
          );


            // The Runnables posted to the same queue run in order, so the cards appear in this
            // sorted order.
            for(SkuDetails sku : sortedArray)
            {
              addProductView(sku);
            }
          }
        };

        billingClient.querySkuDetailsAsync(params.build(), psdl);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        UiHelper.showAlert(this, "Error", ex.getMessage());
      }
  }


  private static void resetDonateDialog(Activity context)
  {
    SharedPreferences.Editor editor = context.getSharedPreferences("donate_dialog", Context.MODE_PRIVATE).edit();
    if (editor == null) return;

    editor.putLong("launch_count", 0);
    editor.putLong("date_firstlaunch", 0);

    editor.commit();
  }


  @Override
  public boolean onSupportNavigateUp()
  {
    // Leaving through the Up button zeroes the launch counters in the donate_dialog preferences
    // before going back.
    resetDonateDialog(this);
    // onBackPressed closes the screen as Back would; returning true marks the navigation as
    // handled.
    onBackPressed();

    return true;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try
    {
      super.onCreate(savedInstanceState);
      // Applies the transparent-dialog variant of the configured app theme.
      setTheme(AppSettings.getThemeStyle(this, true));

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setTitle("Buy me a coffee");

      ImageView imageView = UiHelper.createImageView(this, R.drawable.logo_192, false);
      TextView lbl1 = UiHelper.createStyledLabel(this, "Enjoying an ad-free experience?\n\nBuy app developers a coffee to show them your support and help keep the app free.", R.dimen.text_sz_title, 0, 24);

      lbl1.setGravity(Gravity.CENTER);

      // Must exist before connectBilling runs, because addProductView changes its visibility from
      // the billing callbacks.
      messageInput = UiHelper.createEditText(this, "");
      messageInput.setLines(1);
      messageInput.setHint("Message (optional)");

      ScrollView sv = new ScrollView(this);

      productList = UiHelper.createVerticalRow(this, imageView, lbl1, messageInput);

      UiHelper.setPadding(this, 32, 32, 32, 32, productList);

      // A ScrollView takes a single child, so everything goes into productList, and the page
      // scrolls once the cards outgrow the screen.
      sv.addView(productList);

      setContentView(sv);

      // Runs last, after every view exists, because the billing callbacks append cards to
      // productList.
      connectBilling();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();

      UiHelper.showAlert(this, "Error", ex.getMessage());
    }
  }
}

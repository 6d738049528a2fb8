/*
 * Decides whether the user may use paid features, and which store handles purchases. Static
 * tables, filled according to whether the build is release or debug, map store SKUs to products
 * and products to features. isFeatureEntitled checks, in order, features granted in memory, the
 * optional trial counted from the first stored install time, and then the Play, PayPal and Amazon
 * checks. checkPurchaseEntitlement backs store checks with SKU lists and refresh times saved per
 * store in AppSettings. The installer package name chooses the store handler and which stores
 * refreshStoreEntitlements verifies.
 */
package org.drarivan.app.billing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.drarivan.app.AppSettings;
import org.drarivan.app.ContentEnvironment;
import org.drarivan.app.R;

import time.DateUtils;
import time.TimeUnit;

/**
   Handles the billing entitlements.

 */
public class BillingEntitlements {

    /**
     * Trial length in days added to the stored install time; with 4, an install time stored on a
     * Monday at 10:00 gives a trial that ends Friday at 10:00.
     */
    public static int trialDays = 4;

    public enum Product2 {
        DrarivanPro,
        DrarivanCCPro
    }

    public enum Feature {
        PortfolioAnalytics,
        WatchlistAnalytics,
        ExploratoryDataAnalysis
    }

    /**
     * Maps each product to its feature array; it is filled only for the build types
     * ContentEnvironment reports, so a product of the other build has no entry.
     */
    private static HashMap featuresByProduct = new HashMap();
    static {
        if(ContentEnvironment.isRelease()){
            featuresByProduct.put(Product2.DrarivanPro, new Feature[]{ Feature.PortfolioAnalytics, Feature.WatchlistAnalytics,Feature.ExploratoryDataAnalysis });
        }
        if(ContentEnvironment.isDebug()){
            featuresByProduct.put(Product2.DrarivanCCPro, new Feature[]{Feature.PortfolioAnalytics, Feature.WatchlistAnalytics,Feature.ExploratoryDataAnalysis });
        }
    }
    public static boolean productIncludesFeature(Product2 product, Feature feature) {
        Feature[] features = (Feature[]) featuresByProduct.get(product);
        // A product with no entry throws instead of returning false, so callers must be ready for
        // the exception.
        if(features == null)
            throw new IllegalArgumentException("Features for product '" + product + "' are not defined.");
        for (Feature f : features)
            if (f.equals(feature))
                return true;
        return false;
    }



    public static class LicenseCatalog {

        public static HashMap monthsByMonthlySku = new HashMap();
        public static HashMap monthsByLicenseSku = new HashMap();
        public static HashMap productByLicenseSku = new HashMap();
        public static String publicKeyFile = "";

        static {
            if(ContentEnvironment.isRelease()) {
                // Names the key file for the build; it stays empty when the build is neither
                // release nor debug.
                publicKeyFile = "drarivan.rsa";
                // monthly purchases
                monthsByMonthlySku.put("v1_drarivan_pro_monthly", 1);
                // The monthly SKU is also mapped in productByLicenseSku, so one lookup there gives
                // the product for monthly and fixed-term license SKUs alike.
                productByLicenseSku.put("v1_drarivan_pro_monthly", Product2.DrarivanPro);
                monthsByLicenseSku.put("v1_drarivan_pro_1m_license", 1);
                monthsByLicenseSku.put("v1_drarivan_pro_3m_license", 3);
                productByLicenseSku.put("v1_drarivan_pro_1m_license", Product2.DrarivanPro);
                productByLicenseSku.put("v1_drarivan_pro_3m_license", Product2.DrarivanPro);
            }
            if(ContentEnvironment.isDebug()) {
                publicKeyFile = "drarivan-cc.rsa";
                // monthly purchases
                monthsByMonthlySku.put("v1_drarivan_cc_pro_monthly", 1);
                productByLicenseSku.put("v1_drarivan_cc_pro_monthly", Product2.DrarivanCCPro);
                monthsByLicenseSku.put("v1_drarivan_cc_pro_1m_license", 1);
                monthsByLicenseSku.put("v1_drarivan_cc_pro_3m_license", 3);
                productByLicenseSku.put("v1_drarivan_pro_cc_1m_license", Product2.DrarivanCCPro);
                productByLicenseSku.put("v1_drarivan_pro_cc_3m_license", Product2.DrarivanCCPro);
            }
        }

    }
    public static class SubscriptionCatalog {

        /**
         * LinkedHashMap keeps insertion order, so in release the iteration lists 3 months before
         * 6.
         */
        public static Map<String, Integer> monthsBySku = new LinkedHashMap<>();
        public static HashMap productBySku = new HashMap();

        static {

            if(ContentEnvironment.isRelease()) {
                monthsBySku.put("app-3m-subscription", 3);
                monthsBySku.put("app-6m-subscription", 6);
                productBySku.put("app-3m-subscription", Product2.DrarivanPro);
                productBySku.put("app-6m-subscription", Product2.DrarivanPro);
            }
            if(ContentEnvironment.isDebug()) {
                monthsBySku.put("app-cc-6m-subscription", 6);
                productBySku.put("app-cc-6m-subscription", Product2.DrarivanCCPro);
            }
        }

        public static boolean loaded = false;

    }

    public static class TermCatalog {

        public static Map monthsBySku = new LinkedHashMap();
        public static HashMap productBySku = new HashMap();

        static {

            if(ContentEnvironment.isRelease()) {

                monthsBySku.put("v1_drarivan_pro_monthly_term", 1);
                productBySku.put("v1_drarivan_pro_monthly_term", Product2.DrarivanPro);

            }
            if(ContentEnvironment.isDebug()) {

                monthsBySku.put("v1_drarivan_pro_monthly_term_cc", 1);
                productBySku.put("v1_drarivan_pro_monthly_term_cc", Product2.DrarivanCCPro);
            }
        }

    }

    /**
     * Features granted in memory only; isFeatureGranted and checkPurchaseEntitlement both check it
     * before any store data.
     */
    private static List grantedFeatures = new ArrayList();

    public static PurchaseActivity.PurchaseController createStoreHandler(Context context) {
        // Installer prefixes are checked in order; an unknown or missing installer falls back to
        // PayPalBilling.
        if (BillingEntitlements.isInstalledFrom(context, "com.android.vending")) {
            return new BillingManager();
        } else if (isInstalledFrom(context, "com.amazon")) {
            return new AmazonBilling();
        }
        return new PayPalBilling();
    }


    public static View[] createUpsellViews(Context context) {
        // When the build is neither type, no upsell labels are shown.
        if (!ContentEnvironment.isRelease() && !ContentEnvironment.isDebug()) {
            return new TextView[0];
        }
        return new TextView[]{
                PurchaseActivity.createLabel(context, "Remove Ads", R.drawable.skip_ad, 12),
                PurchaseActivity.createLabel(context, "Watchlist & Portfolio Analytics", R.drawable.eye, 12),
                PurchaseActivity.createLabel(context, "Exploratory Data Analysis", R.drawable.binoculars, 10)};
    }


    public static Date getTrialEnd(Context context) {
        return DateUtils.addDays(getInstallTime(context), trialDays);
    }

    private static Date getInstallTime(Context context) {
        // 0 means no install time yet; the first call stores the current time, so the trial starts
        // at the first read rather than at the actual install.
        long startTime = AppSettings.getLong(context, "install_time", 0);
        if (startTime == 0) {
            startTime = new Date().getTime();
            AppSettings.putLong(context, "install_time", startTime);
        }
        return new Date(startTime);
    }

    public static Date getProductUpdateTime(Context context, String store) {
        // Store names are uppercased, so names that differ only in case share one key.
        long refreshTime = AppSettings.getLong(context, "PRODUCTS_UPDATE_" + store.toUpperCase(), 0);
        return refreshTime == 0 ? null : new Date(refreshTime);
    }

    public static String[] getStoredProducts(Context context, String store) {
        return AppSettings.getStringSet(context, "PRODUCTS_" + store.toUpperCase());
    }

    public static boolean isFeatureUnlocked(Context context, Feature feature) {
        return isFeatureEntitled(context, true, feature);
    }

    public static boolean checkPurchaseEntitlement(Context context, Feature feature, String store, HashMap productBySku) {
        if(grantedFeatures.contains(feature))
            return true;
        String[] products = getStoredProducts(context, store);
        // The first stored SKU that maps to a product including the feature decides the result;
        // SKUs missing from productBySku are skipped.
        for (String p : products) {
            Product2 product = (Product2) productBySku.get(p);
            if(product == null)
                continue;
            if (!productIncludesFeature(product, feature))
                continue;
            // Entitled only while the last product update is less than a day old; for example, an
            // update 2 hours ago gives true and one 30 hours ago gives false.
            boolean daily = isRefreshDue(context, store, TimeUnit.Day.millis);
            return daily ? false : true;
        }
        return false;
    }

    /**
     * Checks stop at the first success; an exception from any check is printed and gives false,
     * skipping the checks after it.
     */
    public static boolean isFeatureEntitled(Context context, boolean includeTrial, Feature feature) {
        try {
            if (isFeatureGranted(context, feature))
                return true;
            if (includeTrial) {
                Date trialEnd = getTrialEnd(context);
                if (new Date().before(trialEnd)) return true;
            }
            if (BillingManager.hasPlayStoreEntitlement(context, feature)) return true;
            if (PayPalBilling.hasPayPalSubscription(context, feature)) return true;
            if (AmazonBilling.hasAmazonSubscription(context, feature)) return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isFeatureGranted(Context context, Feature feature) {
        return grantedFeatures.contains(feature);
    }

    public static boolean isTrialActive(Context context) {
        Date trialEnd = getTrialEnd(context);
        return new Date().before(trialEnd);
    }

    public static boolean isInstalledFrom(Context context, String installerId) {
        try {
            String installerPkg = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // Prefix match, so "com.amazon" matches any installer package that starts with it; a
            // null installer, as with sideloaded installs, gives false.
            return installerPkg != null && installerPkg.startsWith(installerId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean isRefreshDue(Context context, String store, long interval) {

        Date refreshTime = getProductUpdateTime(context, store);
        Date now = new Date();
        Date dayStart = new Date(now.getTime() - interval);

        // Due when no time is stored, when the stored time is now or later, or when it is at least
        // one interval old; with a one-day interval, a time stored 30 hours ago is not after
        // dayStart, so it is due.
        return refreshTime == null || !refreshTime.before(now) || !refreshTime.after(dayStart);
    }

    public static void setProductUpdateTime(Context context, String store, Date refreshTime) {
        // null is stored as 0, which getProductUpdateTime reads back as null, and that makes the
        // store's refresh due.
        AppSettings.putLong(context, "PRODUCTS_UPDATE_" + store.toUpperCase(), refreshTime == null ? 0 : refreshTime.getTime());
    }

    public static void setStoredProducts(Context context, String store, String... products) {
        AppSettings.putStringSet(context, "PRODUCTS_" + store.toUpperCase(), products);
    }

    public static void refreshStoreEntitlements(final Context context) {
        try {
            // Play and Amazon verification run only for their own installer, and PayPal's stored
            // order is always activated; an exception stops the steps that follow it.
            if (BillingEntitlements.isInstalledFrom(context, "com.android.vending")) {
                BillingManager.verifyPurchasesInBackground(context);
            }
            if (BillingEntitlements.isInstalledFrom(context, "com.amazon")) {
                AmazonBilling.verifyAmazonPurchases(context);
            }
            PayPalBilling.activateStoredOrder(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}

package com.drameza.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Promotion rows from /promotions, shown where the screens ask for them. */
final class NativePromotions {
    private NativePromotions() {}

    /**
     * Reserves a slot at the container's current end and fills it with the rows whose placement
     * matches, once they arrive. Signed in, the rows come through the member cache; on the sign-in
     * screen they are asked without auth.
     */
    static void attach(Activity activity, VPNApp app, LinearLayout container, String placement) {
        if ("none".equals(placement)) return;
        LinearLayout slot = new LinearLayout(activity); slot.setOrientation(LinearLayout.VERTICAL); container.addView(slot);
        if (app.session != null) { app.memberData.load("directory", false, (data, error) -> { if (data != null) fill(activity, app, slot, data.optJSONArray("rows"), placement); }); return; }
        app.memberData.execute(() -> { try { JSONArray rows = (JSONArray) app.request("/promotions", "GET", null, false);
            activity.runOnUiThread(() -> fill(activity, app, slot, rows, placement)); } catch (Exception ignored) {} });
    }

    private static void fill(Activity activity, VPNApp app, LinearLayout slot, JSONArray rows, String placement) {
        if (rows == null || activity.isFinishing() || activity.isDestroyed()) return;
        float density = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row == null || !placement.equals(row.optString("placement"))) continue;
            LinearLayout banner = new LinearLayout(activity); banner.setOrientation(LinearLayout.VERTICAL); banner.setPadding(0, 0, 0, (int) (14 * density));
            if (!row.optString("image").isEmpty()) banner.addView(creative(activity, app, row), new LinearLayout.LayoutParams(-1, (int) (96 * density)));
            TextView title = new TextView(activity); title.setText(row.optString("title")); title.setTextColor(Color.WHITE); title.setTextSize(14); banner.addView(title);
            banner.setOnClickListener(v -> { Uri link = Uri.parse(row.optString("link")); if ("https".equals(link.getScheme())) activity.startActivity(new Intent(Intent.ACTION_VIEW, link)); });
            slot.addView(banner); }
    }

    /** An image view whose picture is fetched from the row's image URL off the main thread. */
    static View creative(Activity activity, VPNApp app, JSONObject row) {
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setContentDescription(row.optString("title"));
        String source = row.optString("image");
        app.memberData.execute(() -> { try (InputStream input = new URL(source).openStream()) { Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) activity.runOnUiThread(() -> image.setImageBitmap(bitmap)); } catch (Exception ignored) {} });
        return image;
    }
}

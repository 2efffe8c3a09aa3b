/*
 * Builds a floating overlay panel that shows a prediction leaderboard and a prize-vault summary
 * fetched from a server, with admin buttons for the list and for each viewer. show() removes any
 * earlier panel, builds the whole view tree in code, adds it through the WindowManager and starts
 * fetchLeaderboardAndVault. That method runs two blocking HTTP GETs on a new thread and posts
 * renderData back through mainHandler. Row and toolbar buttons either POST directly (start
 * session) or dismiss the overlay and pass the action to PinConfirmActivity as Intent extras. That
 * activity reports back through the static onPinConfirmClosed, which finds this panel through
 * activeInstance and reopens it.
 */
package com.lanrolio.livedonatesetup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A non-null rootView is the only "showing" flag. The view fields built in show() stay referenced
 * after dismiss, so late callbacks must check isShowing() before touching the UI.
 */
public class PredictionLeaderboardDialog {
    /** The origin used until a non-blank one is given. */
    private static final String DEFAULT_SERVER_ORIGIN = "https://livestream-server.example";
    /**
     * Set by show() and never cleared here, so onPinConfirmClosed can reach the last shown panel
     * even while it is dismissed. It is volatile so a read from another thread sees the latest
     * assignment.
     */
    private static volatile PredictionLeaderboardDialog activeInstance = null;
    /**
     * Always holds a normalized value with no trailing slash, so the "/api/..." paths appended
     * later produce exactly one slash. Worker threads read it when they build each URL.
     */
    private String serverOrigin;

    private final Context context;
    private final WindowManager windowManager;
    private final Handler mainHandler;

    /**
     * Null means nothing is attached. dismiss() and the failed-addView path in show() both reset
     * it, which is what isShowing() reports.
     */
    private FrameLayout rootView;
    private TextView tvStatus;
    private LinearLayout rowsContainer;
    private LinearLayout confirmSection;
    private LinearLayout listViewSection;
    private TextView btnConfirmSubmit;
    private TextView tvConfirmSummary;
    private EditText etPin;
    private TextView tvConfirmError;
    private TextView btnCycleLabel;

    /**
     * Read by submitConfirmation: "reset" selects the reset endpoint and adds no target, and any
     * other value selects the award endpoint with the target fields below.
     */
    private String pendingAction = "";
    private String targetUniqueId = "";
    private String targetNickname = "";
    private String targetGameId = "";
    /**
     * Rebuilt on every renderData from the vault's labelCounts, keeping only labels with a
     * positive count. launchPinConfirmActivity sends a copy of it to PinConfirmActivity.
     */
    private final List<String> availableLabels = new ArrayList<>();
    /**
     * Always used modulo the list size, so an index left over from a longer list still lands in
     * range: index 4 with 3 labels picks index 1.
     */
    private int selectedLabelIdx = 0;
    /**
     * Blocks a second submitConfirmation while a request is in flight. It is set on the main
     * thread and cleared only inside the posted result or error callback.
     */
    private boolean isSubmitting = false;

    public PredictionLeaderboardDialog(Context context, WindowManager windowManager, Handler mainHandler, String serverOrigin) {
        this.context = context;
        this.windowManager = windowManager;
        this.mainHandler = mainHandler;
        this.serverOrigin = normalizeOrigin(serverOrigin, DEFAULT_SERVER_ORIGIN);
    }

    /**
     * Trims the origin and drops its trailing slashes; a null or blank origin gives fallback.
     */
    static String normalizeOrigin(String serverOrigin, String fallback) {
        if (serverOrigin == null || serverOrigin.trim().isEmpty()) {
            return fallback;
        }
        String trimmed = serverOrigin.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    public void setServerOrigin(String serverOrigin) {
        this.serverOrigin = normalizeOrigin(serverOrigin, DEFAULT_SERVER_ORIGIN);
    }

    public boolean isShowing() {
        return rootView != null;
    }

    /**
     * Hides the keyboard first, while etPin is still attached and its window token is valid. A
     * failing removeView is ignored and rootView is still cleared, so calling dismiss twice or on
     * a window removed elsewhere does nothing harmful.
     */
    public void dismiss() {
        hideKeyboard();
        if (rootView != null && windowManager != null) {
            try {
                windowManager.removeView(rootView);
            } catch (Exception ignored) {}
            rootView = null;
        }
    }

    public void show() {
        // Removing any current panel first means repeated show() calls never stack two overlays on
        // screen.
        dismiss();
        if (windowManager == null) return;
        // Assigned before the window is added, so activeInstance points here even if addView fails
        // below.
        activeInstance = this;

        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older releases use TYPE_PHONE.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE keeps key focus with the app behind and lets touches outside the card
        // reach it. KEEP_SCREEN_ON holds the display on while the panel is attached.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.CENTER;

        // A transparent wrapper around the card, so the WRAP_CONTENT window sizes itself to the
        // card and is centred by the gravity above.
        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(14), dp(18), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(18));
        bg.setColor(Color.parseColor("#F50B1120"));
        bg.setStroke(dp(2), Color.parseColor("#F59E0B")); // Amber border
        card.setBackground(bg);

        // 1. Header Row
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(context);
        title.setText("🏆 BXH DỰ ĐOÁN & KHO THẺ GARENA");
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#FDE047"));
        // Zero width with weight 1 makes the title take all remaining width, which pushes the
        // refresh and close buttons to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView btnRefresh = makePillButton("🔄 Làm Mới", "#1E293B", "#38BDF8", "#38BDF8");
        btnRefresh.setOnClickListener(v -> fetchLeaderboardAndVault());
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        refreshLp.leftMargin = dp(8);
        header.addView(btnRefresh, refreshLp);

        TextView btnClose = makePillButton("✖️ Đóng", "#7F1D1D", "#F87171", "#FECACA");
        btnClose.setOnClickListener(v -> dismiss());
        // Reuses refreshLp, so the close button gets the same 8 dp left gap as the refresh button.
        header.addView(btnClose, refreshLp);

        card.addView(header);

        // 2. Status Line
        tvStatus = new TextView(context);
        tvStatus.setText("⏳ Đang tải BXH Dự Đoán & Kho thẻ dự trữ...");
        tvStatus.setTextSize(11);
        tvStatus.setTextColor(Color.parseColor("#CBD5E1"));
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(6);
        statusLp.bottomMargin = dp(10);
        card.addView(tvStatus, statusLp);

        // Container scroll section for Leaderboard
        listViewSection = new LinearLayout(context);
        listViewSection.setOrientation(LinearLayout.VERTICAL);

        ScrollView scroll = new ScrollView(context);
        rowsContainer = new LinearLayout(context);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rowsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The list has a fixed 600×270 dp viewport. Longer leaderboards scroll inside it rather
        // than growing the window.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(dp(600), dp(270));
        listViewSection.addView(scroll, scrollLp);

        // Admin Control Actions Bar
        LinearLayout actionBar = new LinearLayout(context);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionBarLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionBarLp.topMargin = dp(10);

        TextView btnStartSession = makePillButton("⚔️ Mở Dự Đoán (35s)", "#065F46", "#10B981", "#ECFDF5");
        btnStartSession.setOnClickListener(v -> startPredictionSession());
        actionBar.addView(btnStartSession);

        TextView btnTopUpGlobal = makePillButton("⚡ Nạp Hộ UID", "#0C4A6E", "#38BDF8", "#E0F2FE");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = dp(8);
        // Empty uid, nickname and game id open the top-up flow with no viewer preselected, unlike
        // the per-row button, which passes that row's values.
        btnTopUpGlobal.setOnClickListener(v -> openConfirmQuickTopupView("", "", ""));
        actionBar.addView(btnTopUpGlobal, tlp);

        View spacer = new View(context);
        // A zero-width spacer with weight 1 absorbs the free space, so the reset button sits at
        // the far right.
        actionBar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));

        TextView btnReset = makePillButton("🗑️ Reset BXH (Pass)", "#450A0A", "#EF4444", "#FCA5A5");
        btnReset.setOnClickListener(v -> openConfirmResetView());
        actionBar.addView(btnReset);

        listViewSection.addView(actionBar, actionBarLp);
        card.addView(listViewSection);

        // Confirmation Input Section (hidden initially)
        confirmSection = new LinearLayout(context);
        confirmSection.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden, and switchToListView hides it again. Only the list section is visible
        // until this section's visibility is changed.
        confirmSection.setVisibility(View.GONE);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(dp(600), ViewGroup.LayoutParams.WRAP_CONTENT);

        tvConfirmSummary = new TextView(context);
        tvConfirmSummary.setTextSize(12);
        tvConfirmSummary.setTextColor(Color.parseColor("#F8FAFC"));
        tvConfirmSummary.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable summaryBg = new GradientDrawable();
        summaryBg.setCornerRadius(dp(10));
        summaryBg.setColor(Color.parseColor("#1E293B"));
        summaryBg.setStroke(dp(1), Color.parseColor("#F59E0B"));
        tvConfirmSummary.setBackground(summaryBg);
        confirmSection.addView(tvConfirmSummary);

        // Cycle Label Button
        btnCycleLabel = makePillButton("🎟️ Loại thẻ phát: Mặc định sẵn có", "#1E1B4B", "#818CF8", "#E0E7FF");
        LinearLayout.LayoutParams cyclelp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cyclelp.topMargin = dp(8);
        btnCycleLabel.setGravity(Gravity.CENTER);
        // Advances the label index and wraps: with 3 labels, index 2 goes to 0. With an empty list
        // the tap does nothing and the button text is left unchanged.
        btnCycleLabel.setOnClickListener(v -> {
            if (!availableLabels.isEmpty()) {
                selectedLabelIdx = (selectedLabelIdx + 1) % availableLabels.size();
                updateSelectedLabelText();
            }
        });
        confirmSection.addView(btnCycleLabel, cyclelp);

        TextView lblPwd = new TextView(context);
        lblPwd.setText("🔐 Xác thực Admin PIN (Bàn phím bảo mật Xiaomi sẽ tự che khi bấm):");
        lblPwd.setTextSize(11);
        lblPwd.setTextColor(Color.parseColor("#FDE047"));
        LinearLayout.LayoutParams lblPwdLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lblPwdLp.topMargin = dp(10);
        lblPwdLp.bottomMargin = dp(6);
        confirmSection.addView(lblPwd, lblPwdLp);

        etPin = new EditText(context);
        etPin.setHint("Nhập mã PIN xác nhận...");
        etPin.setHintTextColor(Color.parseColor("#64748B"));
        etPin.setTextColor(Color.WHITE);
        etPin.setTextSize(16);
        etPin.setTypeface(Typeface.DEFAULT_BOLD);
        etPin.setGravity(Gravity.CENTER);
        etPin.setSingleLine(true);
        etPin.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Numeric password input masks the typed digits and asks the keyboard for a number pad.
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPin.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable pinBg = new GradientDrawable();
        pinBg.setCornerRadius(dp(10));
        pinBg.setColor(Color.parseColor("#020617"));
        pinBg.setStroke(dp(2), Color.parseColor("#38BDF8"));
        etPin.setBackground(pinBg);
        confirmSection.addView(etPin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tvConfirmError = new TextView(context);
        tvConfirmError.setTextSize(11);
        tvConfirmError.setTextColor(Color.parseColor("#FCA5A5"));
        tvConfirmError.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errorLp.topMargin = dp(6);
        confirmSection.addView(tvConfirmError, errorLp);

        LinearLayout confirmBtnsBar = new LinearLayout(context);
        confirmBtnsBar.setOrientation(LinearLayout.HORIZONTAL);
        confirmBtnsBar.setGravity(Gravity.END);
        LinearLayout.LayoutParams cblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cblp.topMargin = dp(12);

        TextView btnCancel = makePillButton("⬅️ Quay Lại", "#1E293B", "#64748B", "#E2E8F0");
        btnCancel.setOnClickListener(v -> switchToListView());
        confirmBtnsBar.addView(btnCancel);

        btnConfirmSubmit = makePillButton("✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)", "#065F46", "#10B981", "#FFFFFF");
        LinearLayout.LayoutParams tcslp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tcslp.leftMargin = dp(10);
        btnConfirmSubmit.setOnClickListener(v -> submitConfirmation());
        confirmBtnsBar.addView(btnConfirmSubmit, tcslp);

        confirmSection.addView(confirmBtnsBar, cblp);
        card.addView(confirmSection, confirmLp);

        rootView.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // addView can throw, for example when the app lacks permission to draw overlays. In that
        // case rootView is reset, so isShowing() stays false and no fetch is started.
        try {
            windowManager.addView(rootView, params);
        } catch (Exception e) {
            rootView = null;
            Toast.makeText(context, "❌ Không thể mở bảng BXH: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // The fetch starts only after the window is attached, so the isShowing() check in its
        // posted callback passes.
        fetchLeaderboardAndVault();
    }

    /**
     * Clears the typed PIN and any error before swapping sections, so the next confirmation starts
     * empty.
     */
    private void switchToListView() {
        hideKeyboard();
        etPin.setText("");
        tvConfirmError.setVisibility(View.GONE);
        confirmSection.setVisibility(View.GONE);
        listViewSection.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the overlay before starting the activity. NEW_TASK is required because context is
     * not known to be an Activity. Null ids become "", and the labels go as a snapshot copy. If
     * startActivity throws, the overlay is already gone and only the toast appears.
     */
    private void launchPinConfirmActivity(String action, String uid, String nick, String gid) {
        dismiss();
        Intent intent = new Intent(context, PinConfirmActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("serverOrigin", serverOrigin);
        intent.putExtra("action", action);
        intent.putExtra("uniqueId", uid != null ? uid : "");
        intent.putExtra("nickname", nick != null ? nick : "");
        intent.putExtra("gameId", gid != null ? gid : "");
        intent.putStringArrayListExtra("availableLabels", new ArrayList<>(availableLabels));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "❌ Không thể mở hộp xác nhận PIN: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Thin wrapper that maps the row's award button to the "award" action string
     * PinConfirmActivity receives.
     */
    private void openConfirmAwardView(String uniqueId, String nickname, String gameId) {
        launchPinConfirmActivity("award", uniqueId, nickname, gameId);
    }

    /**
     * Same as above for the "quick_topup" action. The global toolbar button calls it with empty
     * strings.
     */
    private void openConfirmQuickTopupView(String uniqueId, String nickname, String gameId) {
        launchPinConfirmActivity("quick_topup", uniqueId, nickname, gameId);
    }

    /**
     * The reset action carries no target viewer, so all three ids are sent empty.
     */
    private void openConfirmResetView() {
        launchPinConfirmActivity("reset", "", "", "");
    }

    /**
     * Shows the empty-vault text when there are no labels. Otherwise it reads the label modulo the
     * size, matching how submitConfirmation picks the label it sends.
     */
    private void updateSelectedLabelText() {
        if (availableLabels.isEmpty()) {
            btnCycleLabel.setText("🎟️ Kho thẻ đang trống (0 thẻ khả dụng)");
            return;
        }
        String lbl = availableLabels.get(selectedLabelIdx % availableLabels.size());
        btnCycleLabel.setText("🎟️ Chọn loại thẻ (chạm đổi): " + lbl);
    }

    /**
     * The 120 ms delay lets etPin be laid out before focus is requested. The runnable checks
     * rootView again because the panel may have been dismissed during the wait.
     */
    private void focusPinInput() {
        if (etPin == null || mainHandler == null) return;
        mainHandler.postDelayed(() -> {
            if (etPin == null || rootView == null) return;
            etPin.requestFocus();
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etPin, InputMethodManager.SHOW_IMPLICIT);
                }
            } catch (Exception ignored) {}
        }, 120);
    }

    /**
     * hideSoftInputFromWindow needs etPin's window token. Any failure is swallowed so dismiss()
     * always finishes.
     */
    private void hideKeyboard() {
        try {
            if (etPin != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The status line changes at once on the caller's thread. Both GETs then run one after another
     * on a single worker, and if either throws, only the error text is shown and nothing is
     * rendered.
     */
    private void fetchLeaderboardAndVault() {
        if (tvStatus != null) tvStatus.setText("⏳ Đang đồng bộ BXH & Kho Thẻ Garena...");
        new Thread(() -> {
            try {
                JSONObject state = httpGetJson(serverOrigin + "/api/prediction/state");
                JSONObject vaultSummary = httpGetJson(serverOrigin + "/api/prize-vault/summary");
                mainHandler.post(() -> {
                    // Skips rendering when the panel was dismissed while the requests were
                    // running.
                    if (!isShowing()) return;
                    renderData(state, vaultSummary);
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    if (tvStatus != null) tvStatus.setText("⚠️ Lỗi kết nối Server: " + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Rebuilds the label list, status line and rows from scratch. For labelCounts
     * {"A":2,"B":0,"C":5}, availableLabels becomes [A, C] and the text becomes "A×2, C×5", in
     * JSONObject key order. selectedLabelIdx is not reset here.
     */
    private void renderData(JSONObject state, JSONObject vaultSummary) {
        availableLabels.clear();
        int availableCount = vaultSummary != null ? vaultSummary.optInt("availableCount", 0) : 0;
        int awardedCount = vaultSummary != null ? vaultSummary.optInt("awardedCount", 0) : 0;
        // Handle optional label counts
        JSONObject lblCounts = vaultSummary != null ? vaultSummary.optJSONObject("labelCounts") : null;
        StringBuilder lblListText = new StringBuilder();
        if (lblCounts != null) {
            Iterator<String> it = lblCounts.keys();
            while (it.hasNext()) {
                String key = it.next();
                int c = lblCounts.optInt(key, 0);
                if (c > 0) {
                    availableLabels.add(key);
                    if (lblListText.length() > 0) lblListText.append(", ");
                    lblListText.append(key).append("×").append(c);
                }
            }
        }

        JSONObject activeSession = state != null ? state.optJSONObject("activeSession") : null;
        String sessionText;
        if (activeSession != null) {
            String status = activeSession.optString("status", "");
            int wins = activeSession.optInt("winCount", 0);
            int loses = activeSession.optInt("loseCount", 0);
            // Only the exact status "open" shows as open. Any other value, including a missing
            // one, shows as locked.
            sessionText = (("open".equals(status) ? "🟢 Đang mở" : "🔒 Đã khóa") + " (" + wins + " Thắng / " + loses + " Thua)");
        } else {
            sessionText = "Chưa mở lượt";
        }

        // The label breakdown is appended only when some label had a count: with 7 cards and the
        // labels above this reads "7 thẻ sẵn [A×2, C×5]".
        String vaultStats = availableCount + " thẻ sẵn" + (lblListText.length() > 0 ? " [" + lblListText + "]" : "");
        tvStatus.setText("🎟️ Kho Thẻ: " + vaultStats + " (Đã phát: " + awardedCount + ")  •  ⚔️ Lượt: " + sessionText);

        // Old rows are removed so each refresh replaces the list instead of appending to it.
        rowsContainer.removeAllViews();
        JSONArray leaderboard = state != null ? state.optJSONArray("leaderboard") : null;
        // A missing or empty leaderboard shows one placeholder row and returns before the row
        // loop.
        if (leaderboard == null || leaderboard.length() == 0) {
            TextView emptyRow = new TextView(context);
            emptyRow.setText("Chưa có dữ liệu dự đoán nào.\nBấm [⚔️ Mở Dự Đoán] hoặc bắt đầu trận Tử Chiến để AI quét comment Thắng/Thua!");
            emptyRow.setTextSize(12);
            emptyRow.setTextColor(Color.parseColor("#94A3B8"));
            emptyRow.setGravity(Gravity.CENTER);
            emptyRow.setPadding(dp(12), dp(36), dp(12), dp(36));
            rowsContainer.addView(emptyRow);
            return;
        }

        for (int i = 0; i < leaderboard.length(); i++) {
            JSONObject entry = leaderboard.optJSONObject(i);
            // Array items that are not objects are skipped without producing a row.
            if (entry == null) continue;
            // A missing rank falls back to position plus one, so an entry at index 0 without a
            // rank shows as 1st.
            int rank = entry.optInt("rank", i + 1);
            String uniqueId = entry.optString("uniqueId", "viewer");
            // Without a nickname the uniqueId is shown twice, as the name and as the @handle.
            String nickname = entry.optString("nickname", uniqueId);
            String gameId = entry.optString("gameId", "");
            int correct = entry.optInt("correctCount", 0);
            int total = entry.optInt("totalBets", 0);
            int rate = entry.optInt("winRate", 0);
            int streak = entry.optInt("bestStreak", 0);
            int myAwardedCount = entry.optInt("awardedCount", 0);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(8), dp(10), dp(8));
            GradientDrawable rowBg = new GradientDrawable();
            rowBg.setCornerRadius(dp(10));
            // The top three get a lighter fill. The stroke is gold for rank 1, blue for ranks 2–3
            // and grey for the rest.
            rowBg.setColor(Color.parseColor(rank <= 3 ? "#1E293B" : "#111827"));
            rowBg.setStroke(dp(1), rank == 1 ? Color.parseColor("#FACC15") : (rank <= 3 ? Color.parseColor("#38BDF8") : Color.parseColor("#334155")));
            row.setBackground(rowBg);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = dp(6);

            // Ranks 1–3 show medal symbols, and any other rank shows as "#" plus the number, e.g.
            // "#4".
            String rankLabel = rank == 1 ? "🥇" : (rank == 2 ? "🥈" : (rank == 3 ? "🥉" : "#" + rank));
            TextView rankTxt = new TextView(context);
            rankTxt.setText(rankLabel);
            rankTxt.setTextSize(14);
            rankTxt.setTypeface(Typeface.DEFAULT_BOLD);
            rankTxt.setTextColor(rank == 1 ? Color.parseColor("#FDE047") : Color.parseColor("#38BDF8"));
            rankTxt.setGravity(Gravity.CENTER);
            row.addView(rankTxt, new LinearLayout.LayoutParams(dp(34), ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);

            TextView nickTxt = new TextView(context);
            nickTxt.setText(nickname + " (@" + uniqueId + ")" + (!gameId.isEmpty() ? "  [UID: " + gameId + "]" : ""));
            nickTxt.setTextSize(12);
            nickTxt.setTypeface(Typeface.DEFAULT_BOLD);
            nickTxt.setTextColor(Color.WHITE);
            nickTxt.setSingleLine(true);
            nickTxt.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(nickTxt);

            TextView statsTxt = new TextView(context);
            statsTxt.setText("Đúng: " + correct + "/" + total + " (" + rate + "%)  •  Max Chuỗi: " + streak + (myAwardedCount > 0 ? "  •  🎁 Đã nhận: " + myAwardedCount : ""));
            statsTxt.setTextSize(10);
            statsTxt.setTextColor(Color.parseColor("#94A3B8"));
            info.addView(statsTxt);

            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Copy Button
            TextView btnCopy = makePillButton("📋 " + (!gameId.isEmpty() ? "UID" : "ID"), "#0F172A", "#38BDF8", "#7DD3FC");
            btnCopy.setOnClickListener(v -> {
                // Copies the game id when the row has one, otherwise "@" plus the uniqueId. Each
                // lambda captures its own row's values.
                String toCopy = !gameId.isEmpty() ? gameId : ("@" + uniqueId);
                copyToClipboard("Lanrolio Viewer ID", toCopy);
                Toast.makeText(context, "📋 Đã copy: " + toCopy, Toast.LENGTH_SHORT).show();
            });
            // One LayoutParams instance is shared by the three row buttons, so each gets the same
            // 6 dp left gap.
            LinearLayout.LayoutParams cplp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cplp.leftMargin = dp(6);
            row.addView(btnCopy, cplp);

            // Quick top-up button
            TextView btnTopup = makePillButton("⚡ Nạp Hộ", "#064E3B", "#10B981", "#D1FAE5");
            btnTopup.setOnClickListener(v -> openConfirmQuickTopupView(uniqueId, nickname, gameId));
            row.addView(btnTopup, cplp);

            // Award Ticket Code Button
            TextView btnAward = makePillButton("🎁 Phát Mã", "#78350F", "#F59E0B", "#FEF3C7");
            btnAward.setOnClickListener(v -> openConfirmAwardView(uniqueId, nickname, gameId));
            row.addView(btnAward, cplp);

            rowsContainer.addView(row, rowLp);
        }
    }

    /**
     * POSTs a fixed mode and a 35-second duration, matching the button label. Only a response with
     * success true counts, and that also triggers a refresh so the new session shows in the status
     * line.
     */
    private void startPredictionSession() {
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("mode", "TỬ CHIẾN");
                payload.put("durationSeconds", 35);
                JSONObject res = httpPostJson(serverOrigin + "/api/prediction/start", payload);
                mainHandler.post(() -> {
                    if (res != null && res.optBoolean("success", false)) {
                        Toast.makeText(context, "⚔️ Đã mở lượt Dự Đoán Thắng/Thua (35s)!", Toast.LENGTH_SHORT).show();
                        fetchLeaderboardAndVault();
                    } else {
                        Toast.makeText(context, "⚠️ Không thể mở lượt mới", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> Toast.makeText(context, "❌ Lỗi mở lượt: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Does nothing while a request is in flight. An empty trimmed PIN shows an inline error and
     * sends nothing; otherwise the button text changes and the request runs on a worker thread.
     */
    private void submitConfirmation() {
        if (isSubmitting) return;
        String pass = etPin.getText() != null ? etPin.getText().toString().trim() : "";
        if (pass.isEmpty()) {
            tvConfirmError.setText("⚠️ Vui lòng nhập Mật Khẩu Admin trước khi xác nhận!");
            tvConfirmError.setVisibility(View.VISIBLE);
            return;
        }

        isSubmitting = true;
        tvConfirmError.setVisibility(View.GONE);
        btnConfirmSubmit.setText("⏳ ĐANG XÁC THỰC...");

        new Thread(() -> {
            try {
                String endpoint;
                JSONObject reqBody = new JSONObject();
                // The trimmed PIN is sent for every action. Only the award branch adds target
                // fields, and it adds a label only when the vault has at least one.
                reqBody.put("password", pass);

                if ("reset".equals(pendingAction)) {
                    endpoint = serverOrigin + "/api/prediction/reset";
                } else {
                    endpoint = serverOrigin + "/api/prediction/award";
                    reqBody.put("uniqueId", targetUniqueId);
                    reqBody.put("nickname", targetNickname);
                    if (!availableLabels.isEmpty()) {
                        String chosen = availableLabels.get(selectedLabelIdx % availableLabels.size());
                        reqBody.put("label", chosen);
                    }
                }

                JSONObject res = httpPostJson(endpoint, reqBody);
                mainHandler.post(() -> {
                    // The flag is cleared before either branch runs, so the user can retry after a
                    // failure.
                    isSubmitting = false;
                    if (res != null && res.optBoolean("success", false)) {
                        if ("award".equals(pendingAction)) {
                            // The server-provided clipboardText is copied only when it is
                            // non-empty. The toast appears either way.
                            String clipboardText = res.optString("clipboardText", "");
                            if (!clipboardText.isEmpty()) {
                                copyToClipboard("Garena Prize Card", clipboardText);
                            }
                            String awardMsg = res.optString("message", "Đã duyệt trao thưởng");
                            Toast.makeText(context, "✅ " + awardMsg + " (Đã copy KÍN vào Clipboard)", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "🗑️ Đã reset sạch BXH Dự Đoán!", Toast.LENGTH_SHORT).show();
                        }
                        // On success the form is cleared and the list is refetched, so vault
                        // counts and award totals reflect the change.
                        switchToListView();
                        fetchLeaderboardAndVault();
                    } else {
                        // A null response uses the "no server response" text. Otherwise the
                        // server's message is shown, with a default when the field is missing.
                        String errMsg = res != null ? res.optString("message", "Xác thực thất bại!") : "Không có phản hồi Server";
                        tvConfirmError.setText("❌ " + errMsg);
                        tvConfirmError.setVisibility(View.VISIBLE);
                        // Restores the button label that matches the pending action, replacing the
                        // "verifying" text.
                        btnConfirmSubmit.setText("reset".equals(pendingAction) ? "🗑️ XÁC NHẬN RESET BXH" : "✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    isSubmitting = false;
                    tvConfirmError.setText("❌ Lỗi kết nối: " + e.getMessage());
                    tvConfirmError.setVisibility(View.VISIBLE);
                    btnConfirmSubmit.setText("reset".equals(pendingAction) ? "🗑️ XÁC NHẬN RESET BXH" : "✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
                });
            }
        }).start();
    }

    /**
     * Any clipboard failure is swallowed, so callers always go on to show their toast.
     */
    private void copyToClipboard(String labelText, String contentText) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(labelText, contentText);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Shared style for every button: 11sp bold text on a rounded fill with a 1 dp border. Colours
     * are given as hex strings for Color.parseColor, which throws on a malformed value.
     */
    private TextView makePillButton(String text, String bgColor, String borderColor, String textColor) {
        TextView btn = new TextView(context);
        btn.setText(text);
        btn.setTextSize(11);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.parseColor(textColor));
        btn.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(8));
        bg.setColor(Color.parseColor(bgColor));
        bg.setStroke(dp(1), Color.parseColor(borderColor));
        btn.setBackground(bg);
        return btn;
    }

    /**
     * Uses 4.5-second connect and read timeouts. A status of 200–399 reads the body, and anything
     * else reads the error stream, so a server error body is still parsed. An empty body yields an
     * empty object, and a non-JSON body throws to the caller.
     */
    private JSONObject httpGetJson(String targetUrl) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(4500);
            conn.setReadTimeout(4500);
            int code = conn.getResponseCode();
            String raw = readStream(code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream());
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Writes the UTF-8 JSON body and closes the stream before asking for the response code.
     * Timeouts are 5 seconds, and the response is parsed the same way as in httpGetJson.
     */
    private JSONObject httpPostJson(String targetUrl, JSONObject payload) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            byte[] out = payload.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            String raw = readStream(code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream());
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * getErrorStream can return null when there is no body, which becomes "". All bytes are
     * collected before decoding, so a multi-byte UTF-8 character split across two 1024-byte reads
     * still decodes correctly.
     */
    private String readStream(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) out.write(buffer, 0, read);
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(18) = round(49.5) = 50.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Can be called from any thread: it reads activeInstance once into a local and does the work
     * on that instance's main thread. Reopening goes through show(), which also refetches the
     * data.
     */
    public static void onPinConfirmClosed(final boolean refreshLeaderboard) {
        final PredictionLeaderboardDialog dlg = activeInstance;
        if (dlg != null && dlg.mainHandler != null) {
            dlg.mainHandler.post(() -> {
                // Re-open the overlay if it is closed, and refetch it after a confirmed action
                if (refreshLeaderboard || dlg.rootView == null) {
                    dlg.show();
                }
            });
        }
    }
}

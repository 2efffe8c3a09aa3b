/*
 * Shows a dim, screen-capture-blocked dialog card that asks for an admin PIN before one of three
 * actions ("award", "reset" or "quick_topup") is sent to a prize server. onCreate reads the server
 * origin, action, recipient fields and prize labels from the launching Intent, then buildUi lays
 * out controls that depend on the action. submit validates input and posts JSON on a background
 * thread through httpPostJson. It then handles the reply back on the main thread through
 * mainHandler. Depending on the action and result, it shows an error, copies text to the
 * clipboard, or hands a card PIN to NaptheTopupActivity before finishing.
 */
package com.lanrolio.livedonatesetup;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity whose whole layout is built in code; the fields below are filled once in onCreate and
 * then read by buildUi, submit and the response callbacks.
 */
public class PinConfirmActivity extends Activity {
    /**
     * Main-looper handler used both for the delayed keyboard focus and for posting HTTP results
     * back from the worker thread, since views may only be touched on the main thread.
     */
    private Handler mainHandler;

    // Server config & action params
    private String serverOrigin = "https://prize-server.example";
    /**
     * Any value other than "reset" or "quick_topup" falls through to the award branches in buildUi
     * and submit, so an unknown action behaves like "award".
     */
    private String action = "award"; // "award", "reset" or "quick_topup"
    private String uniqueId = "";
    private String nickname = "";
    private String gameId = "";
    /**
     * Prize labels offered for cycling; when empty, no "label" key is sent in the payload.
     */
    private ArrayList<String> availableLabels = new ArrayList<>();
    /**
     * Index into availableLabels; it only advances modulo the list size, and reads also apply the
     * modulo, so a list of 3 cycles 0, 1, 2, 0.
     */
    private int selectedLabelIdx = 0;
    /**
     * Guards against a second request while one is in flight; set in submit and cleared only
     * inside the main-thread callbacks, so it is only touched on the main thread.
     */
    private boolean isSubmitting = false;

    // Views
    private EditText etTargetUid;
    private EditText etPin;
    private TextView tvError;
    private TextView btnSubmit;
    private TextView btnCycleLabel;

    /**
     * Window flags must be set before setContentView: FLAG_SECURE blocks screenshots and screen
     * recording of this window, and the dim behind it is 0.65. Intent extras override the defaults
     * only when present; serverOrigin and action also ignore empty strings, while the other
     * strings accept an empty value.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(Looper.getMainLooper());

        // requestWindowFeature must run before any content is set, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.65f;
            window.setAttributes(lp);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String so = intent.getStringExtra("serverOrigin");
            if (so != null && !so.isEmpty()) serverOrigin = so;

            String act = intent.getStringExtra("action");
            if (act != null && !act.isEmpty()) action = act;

            String uid = intent.getStringExtra("uniqueId");
            if (uid != null) uniqueId = uid;

            String nick = intent.getStringExtra("nickname");
            if (nick != null) nickname = nick;

            String gid = intent.getStringExtra("gameId");
            if (gid != null) gameId = gid;

            ArrayList<String> labels = intent.getStringArrayListExtra("availableLabels");
            if (labels != null) availableLabels = labels;
        }

        // buildUi must run before focusPinInput, because the delayed focus runnable needs etPin to
        // exist.
        buildUi();
        focusPinInput();
    }

    private void buildUi() {
        // Root is a full-screen transparent layer whose tap counts as cancel, so tapping outside
        // the card closes the dialog unconfirmed.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeAndFinish(false);
            }
        });

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(16), dp(20), dp(16));
        // Making the card clickable makes it consume taps, so a touch inside the card does not
        // reach the root's cancel listener.
        card.setClickable(true);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setCornerRadius(dp(18));
        cardBg.setColor(Color.parseColor("#F50B1120")); // Deep dark high container tone
        cardBg.setStroke(dp(2), Color.parseColor("#F59E0B"));
        card.setBackground(cardBg);

        // 1. Header Title
        TextView title = new TextView(this);
        // Title, info text, button colors and visible inputs all branch on the same three-way
        // action test; keep them in step if a new action is added.
        if ("reset".equals(action)) {
            title.setText("🚨 XÁC NHẬN RESET BẢNG XẾP HẠNG");
        } else if ("quick_topup".equals(action)) {
            title.setText("⚡ NẠP HỘ NHANH (CHẾ ĐỘ KÍN FLAG_SECURE)");
        } else {
            title.setText("🔐 XÁC NHẬN TRAO THẺ GARENA");
        }
        title.setTextSize(15f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#FDE047"));
        card.addView(title);

        // 2. Info Summary
        TextView info = new TextView(this);
        info.setTextSize(12f);
        info.setTextColor(Color.parseColor("#F8FAFC"));
        info.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable infoBg = new GradientDrawable();
        infoBg.setCornerRadius(dp(10));
        infoBg.setColor(Color.parseColor("#1E293B"));
        infoBg.setStroke(dp(1), Color.parseColor("quick_topup".equals(action) ? "#10B981" : "#F59E0B"));
        info.setBackground(infoBg);
        
        // The info box explains what the chosen action will do. For quick_topup the recipient line
        // only appears when a nickname was supplied.
        if ("reset".equals(action)) {
            info.setText("⚠️ BẠN SẮP XÓA TOÀN BỘ ĐIỂM BXH DỰ ĐOÁN!\n" +
                         "• Kho thẻ Garena chưa sử dụng vẫn được giữ nguyên.");
        } else if ("quick_topup".equals(action)) {
            StringBuilder sb = new StringBuilder();
            if (!nickname.isEmpty()) {
                sb.append("• Người nhận: ").append(nickname)
                  .append(uniqueId.isEmpty() ? "" : " (@" + uniqueId + ")").append("\n");
            }
            sb.append("• Chế độ Zero-Leak: Tự mở napthe.vn với FLAG_SECURE (Stream thấy khung ĐEN), ")
              .append("KHÔNG lưu Clipboard, che mã thành ●●●.");
            info.setText(sb.toString());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("• Người nhận: ").append(nickname).append(" (@").append(uniqueId).append(")")
              .append(gameId.isEmpty() ? "" : "\n• Game UID: " + gameId).append("\n")
              .append("• Bảo mật: Chỉ hiện 4 số cuối trên màn hình & tự copy KÍN mã thẻ vào Clipboard.");
            info.setText(sb.toString());
        }
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoLp.topMargin = dp(10);
        card.addView(info, infoLp);

        // 3. Prize Label Selection Row (ẩn khi chạy Reset)
        if (!"reset".equals(action)) {
            btnCycleLabel = makeButton("🎟️ Chọn thẻ: Mặc định sẵn có", "#1E1B4B", "#818CF8", "#E0E7FF");
            btnCycleLabel.setGravity(Gravity.CENTER);
            // Replaces the placeholder text at once, so the button shows either the empty-store
            // message or the first label.
            updateLabelText();
            btnCycleLabel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping does nothing when there are no labels, which avoids a modulo by
                    // zero.
                    if (!availableLabels.isEmpty()) {
                        selectedLabelIdx = (selectedLabelIdx + 1) % availableLabels.size();
                        updateLabelText();
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            card.addView(btnCycleLabel, lp);
        }

        // 4. Target Game UID Entry Box (CHỈ HIỆN khi quick_topup)
        if ("quick_topup".equals(action)) {
            TextView tvUidLabel = new TextView(this);
            tvUidLabel.setText("🎮 Game UID nhận nạp (Free Fire / Garena):");
            tvUidLabel.setTextSize(11f);
            tvUidLabel.setTextColor(Color.parseColor("#6EE7B7"));
            LinearLayout.LayoutParams lpUidLbl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lpUidLbl.topMargin = dp(10);
            lpUidLbl.bottomMargin = dp(4);
            card.addView(tvUidLabel, lpUidLbl);

            etTargetUid = new EditText(this);
            etTargetUid.setHint("Nhập UID Game (VD: 123456789)...");
            etTargetUid.setHintTextColor(Color.parseColor("#64748B"));
            etTargetUid.setTextColor(Color.parseColor("#E0F2FE"));
            etTargetUid.setTextSize(15f);
            etTargetUid.setTypeface(Typeface.DEFAULT_BOLD);
            etTargetUid.setGravity(Gravity.CENTER);
            etTargetUid.setSingleLine(true);
            etTargetUid.setInputType(InputType.TYPE_CLASS_NUMBER);
            etTargetUid.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            if (!gameId.isEmpty()) {
                etTargetUid.setText(gameId);
            }
            etTargetUid.setPadding(dp(12), dp(8), dp(12), dp(8));
            
            GradientDrawable targetBg = new GradientDrawable();
            targetBg.setCornerRadius(dp(10));
            targetBg.setColor(Color.parseColor("#020617"));
            targetBg.setStroke(dp(1), Color.parseColor("#10B981"));
            etTargetUid.setBackground(targetBg);
            
            card.addView(etTargetUid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // 5. PIN Admin Entry EditText (Bàn phím bảo mật riêng không hiện trên Stream)
        TextView lblPin = new TextView(this);
        lblPin.setText("🔐 Nhập Mật Khẩu Admin (Bàn phím bảo mật Xiaomi tự che):");
        lblPin.setTextSize(11f);
        lblPin.setTextColor(Color.parseColor("#93C5FD"));
        LinearLayout.LayoutParams lpLbl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpLbl.topMargin = dp(10);
        lpLbl.bottomMargin = dp(6);
        card.addView(lblPin, lpLbl);

        // Numeric password input, so digits are masked. The Done key on the keyboard triggers the
        // same submit as the confirm button.
        etPin = new EditText(this);
        etPin.setHint("Nhập mã PIN...");
        etPin.setHintTextColor(Color.parseColor("#64748B"));
        etPin.setTextColor(Color.WHITE);
        etPin.setTextSize(16f);
        etPin.setTypeface(Typeface.DEFAULT_BOLD);
        etPin.setGravity(Gravity.CENTER);
        etPin.setSingleLine(true);
        etPin.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etPin.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable pinBg = new GradientDrawable();
        pinBg.setCornerRadius(dp(10));
        pinBg.setColor(Color.parseColor("#020617"));
        pinBg.setStroke(dp(2), Color.parseColor("#38BDF8"));
        etPin.setBackground(pinBg);
        etPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        card.addView(etPin, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Error output text
        tvError = new TextView(this);
        tvError.setTextSize(11f);
        tvError.setTextColor(Color.parseColor("#FCA5A5"));
        tvError.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpErr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpErr.topMargin = dp(6);
        card.addView(tvError, lpErr);

        // 6. Action Button row
        LinearLayout bottomRow = new LinearLayout(this);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.END);
        LinearLayout.LayoutParams lpBtnRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBtnRow.topMargin = dp(12);

        // Cancel button
        TextView btnCancel = makeButton("⬅️ Hủy", "#1E293B", "#64748B", "#E2E8F0");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                closeAndFinish(false);
            }
        });
        bottomRow.addView(btnCancel);

        // Submit button
        String confirmLabel = "reset".equals(action) ? "🗑️ XÁC NHẬN RESET BXH" : 
                             ("quick_topup".equals(action) ? "⚡ RÚT THẺ & MỞ NAPTHE.VN" : "✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
        String confirmStroke = "reset".equals(action) ? "#EF4444" : 
                              ("quick_topup".equals(action) ? "#34D399" : "#10B981");
        String btnBgColor = "reset".equals(action) ? "#7F1D1D" : 
                           ("quick_topup".equals(action) ? "#047857" : "#065F46");
        
        btnSubmit = makeButton(confirmLabel, btnBgColor, confirmStroke, "#FFFFFF");
        LinearLayout.LayoutParams lpSubmit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpSubmit.leftMargin = dp(10);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                submit();
            }
        });
        bottomRow.addView(btnSubmit, lpSubmit);

        card.addView(bottomRow, lpBtnRow);

        // The card is a fixed 560 dp wide and centered; at a density of 2.0 that is 1120 pixels.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(dp(560), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardLp);

        setContentView(root);
    }

    /**
     * Shows the current label, or a notice that the store is empty. The modulo keeps the read in
     * range even if the list changed size.
     */
    private void updateLabelText() {
        if (btnCycleLabel == null) return;
        if (availableLabels.isEmpty()) {
            btnCycleLabel.setText("🎟️ Kho thẻ hiện trống (0 thẻ khả dụng)");
        } else {
            String curLabel = availableLabels.get(selectedLabelIdx % availableLabels.size());
            btnCycleLabel.setText("🎟️ Loại thẻ phát (chạm đổi): " + curLabel);
        }
    }

    /**
     * The 120 ms delay gives the new layout time to attach before focus is requested.
     * SHOW_IMPLICIT asks for the keyboard without forcing it, and any exception from the input
     * service is ignored so focus still succeeds.
     */
    private void focusPinInput() {
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (etPin == null) return;
                etPin.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.showSoftInput(etPin, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ignored) {}
            }
        }, 120);
    }

    /**
     * Runs on the main thread from the button or the keyboard Done action. It rejects an empty
     * trimmed PIN, and for quick_topup an empty target UID, before locking with isSubmitting. The
     * network call then goes to a worker thread and every UI update is posted back.
     */
    private void submit() {
        if (isSubmitting) return;
        final String pin = etPin.getText() != null ? etPin.getText().toString().trim() : "";
        if (pin.isEmpty()) {
            tvError.setText("⚠️ Vui lòng nhập Mật Khẩu Admin!");
            tvError.setVisibility(View.VISIBLE);
            return;
        }

        // Fetch target UID input
        final String targetGameId = (etTargetUid != null) ? etTargetUid.getText().toString().trim() : gameId;
        if ("quick_topup".equals(action) && targetGameId.isEmpty()) {
            tvError.setText("⚠️ Vui lòng nhập Game UID nhận thẻ (VD: 123456789)!");
            tvError.setVisibility(View.VISIBLE);
            return;
        }

        isSubmitting = true;
        tvError.setVisibility(View.GONE);
        // Same per-action label as in buildUi, kept so every failure path can restore the button
        // text replaced below.
        final String confirmLabel = "reset".equals(action) ? "🗑️ XÁC NHẬN RESET BXH" : 
                             ("quick_topup".equals(action) ? "⚡ RÚT THẺ & MỞ NAPTHE.VN" : "✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
        btnSubmit.setText("⏳ ĐANG XÁC THỰC...");

        // Chạy HTTP tĩnh trong background Thread (Tránh crash NetworkOnMainThreadException)
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("password", pin);
                    
                    String endpoint = "";
                    // Reset sends only the password. Both other actions post to the award endpoint
                    // and differ in the extra fields they add.
                    if ("reset".equals(action)) {
                        endpoint = serverOrigin + "/api/prediction/reset";
                    } else if ("quick_topup".equals(action)) {
                        endpoint = serverOrigin + "/api/prediction/award";
                        payload.put("silentOverlay", true); // Chế độ nạp hộ ngầm
                        payload.put("gameId", targetGameId); // UID Nạp mục tiêu
                        // Missing recipient details get placeholders built from the target UID.
                        // For example, UID 123456789 gives uniqueId "UID:123456789" and nickname
                        // "UID 123456789".
                        payload.put("uniqueId", uniqueId.isEmpty() ? "UID:" + targetGameId : uniqueId);
                        payload.put("nickname", nickname.isEmpty() ? "UID " + targetGameId : nickname);
                        
                        if (!availableLabels.isEmpty()) {
                            String chosenLabel = availableLabels.get(selectedLabelIdx % availableLabels.size());
                            payload.put("label", chosenLabel);
                        }
                    } else {
                        endpoint = serverOrigin + "/api/prediction/award";
                        payload.put("uniqueId", uniqueId);
                        payload.put("nickname", nickname);
                        if (!availableLabels.isEmpty()) {
                            String chosenLabel = availableLabels.get(selectedLabelIdx % availableLabels.size());
                            payload.put("label", chosenLabel);
                        }
                    }

                    // Returns a JSON object even for error status codes or an empty body, so a
                    // null response is not expected here. A network error or a non-JSON reply
                    // throws and lands in the catch block below.
                    final JSONObject response = httpPostJson(endpoint, payload);
                    
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            isSubmitting = false;
                            // Success requires an explicit true "success" field. An empty reply
                            // object therefore counts as failure and shows the default failure
                            // message.
                            if (response != null && response.optBoolean("success", false)) {
                                if ("reset".equals(action)) {
                                    Toast.makeText(getApplicationContext(), "🗑️ Đã Reset sạch BXH Dự Đoán!", Toast.LENGTH_SHORT).show();
                                    closeAndFinish(true);
                                } else if ("quick_topup".equals(action)) {
                                    // Nhận mã thẻ rút từ Server
                                    JSONObject card = response.optJSONObject("card");
                                    // An absent card object or pin yields an empty string, which
                                    // is rejected just below, so card is non-null in the rest of
                                    // this branch.
                                    String cardPin = card != null ? card.optString("pin", "") : "";
                                    
                                    if (cardPin.isEmpty()) {
                                        tvError.setText("❌ Server không trả về mã thẻ hợp lệ!");
                                        tvError.setVisibility(View.VISIBLE);
                                        btnSubmit.setText(confirmLabel);
                                        return;
                                    }
                                    
                                    // Đóng bàn phím Admin an toàn
                                    try {
                                        // Hides the PIN keyboard before switching activities;
                                        // failures from the input service are ignored.
                                        if (etPin != null) {
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
                                        }
                                    } catch (Exception ignored) {}
                                    
                                    // Khởi chạy Activity Nạp thẻ Napthe.vn Kín Tuyệt Đối!
                                    Toast.makeText(getApplicationContext(), "🛡️ Đang mở napthe.vn KÍN (FLAG_SECURE)...", Toast.LENGTH_SHORT).show();
                                    // The card PIN, serial, label, masked PIN and recipient go to
                                    // the next screen as Intent extras. NEW_TASK and NO_ANIMATION
                                    // pair with overridePendingTransition(0, 0) to make the switch
                                    // without animation.
                                    Intent napIntent = new Intent(PinConfirmActivity.this, NaptheTopupActivity.class);
                                    napIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    napIntent.putExtra("topupUid", targetGameId);
                                    napIntent.putExtra("recipientUniqueId", uniqueId);
                                    napIntent.putExtra("recipientNickname", nickname);
                                    napIntent.putExtra("cardLabel", card.optString("label", "Thẻ Garena"));
                                    napIntent.putExtra("cardSerial", card.optString("serial", ""));
                                    napIntent.putExtra("cardPin", cardPin);
                                    napIntent.putExtra("maskedPin", card.optString("maskedPin", ""));
                                    startActivity(napIntent);
                                    
                                    // This path finishes directly instead of through
                                    // closeAndFinish, so PredictionLeaderboardDialog is not
                                    // notified here.
                                    finish();
                                    overridePendingTransition(0, 0);
                                } else {
                                    // Sao chép thẻ vào Clipboard thay vì hiện mã trên màn hình
                                    String clipText = response.optString("clipboardText", "");
                                    if (!clipText.isEmpty()) {
                                        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        if (cb != null) {
                                            cb.setPrimaryClip(ClipData.newPlainText("Garena Prize Card", clipText));
                                        }
                                    }
                                    
                                    // Phát Toast nhỏ báo thẻ đã dán sẵn vào Clipboard
                                    String msg = response.optString("message", "Đã duyệt phát thẻ");
                                    Toast.makeText(getApplicationContext(), "✅ " + msg + " (Đã copy KÍN vào Clipboard)", Toast.LENGTH_LONG).show();
                                    
                                    closeAndFinish(true);
                                }
                            } else {
                                // Server failures show the reply's message or a default text,
                                // re-enable the flow and restore the button label; the activity
                                // stays open so the PIN can be retried.
                                String errMsg = response != null ? response.optString("message", "Xác thực thất bại!") : "Lỗi kết nối Server";
                                tvError.setText("❌ " + errMsg);
                                tvError.setVisibility(View.VISIBLE);
                                btnSubmit.setText(confirmLabel);
                            }
                        }
                    });
                    
                } catch (final Exception e) {
                    // Any exception on the worker thread, including JSON building, I/O, timeouts
                    // or parse errors, is reported on the main thread with its message.
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            isSubmitting = false;
                            tvError.setText("❌ Lỗi: " + e.getMessage());
                            tvError.setVisibility(View.VISIBLE);
                            btnSubmit.setText(confirmLabel);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Common exit for cancel, back, outside tap and successful reset or award. It hides the
     * keyboard, reports the outcome to PredictionLeaderboardDialog, then finishes without a
     * transition animation.
     */
    private void closeAndFinish(boolean confirmed) {
        // Hide soft keyboard if showing
        try {
            if (etPin != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);
            }
        } catch (Exception ignored) {}

        // Notify the prediction dialog of the result
        PredictionLeaderboardDialog.onPinConfirmClosed(confirmed);
        
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Back is treated as cancel, so the leaderboard dialog is also told the result was not
     * confirmed.
     */
    @Override
    public void onBackPressed() {
        closeAndFinish(false);
    }

    /**
     * Sends body as UTF-8 JSON with 5 s connect and 5 s read timeouts. Status codes 200 to 399 are
     * read from the input stream and all others from the error stream, so an error reply still
     * returns its JSON. A missing stream or empty body gives an empty object, and a non-JSON body
     * makes the JSONObject constructor throw. The connection is always disconnected in finally.
     */
    private JSONObject httpPostJson(String urlStr, JSONObject body) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            byte[] bodyBytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            // The error stream can be null when the server sent no body, so that case returns an
            // empty object.
            InputStream is = (code >= 200 && code < 400) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return new JSONObject();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            // Reads in 1 KB chunks into a buffer and decodes all of it at once, so multi-byte
            // UTF-8 characters split across chunks are decoded correctly.
            while ((read = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            String resText = new String(buffer.toByteArray(), "UTF-8");
            return resText.isEmpty() ? new JSONObject() : new JSONObject(resText);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private TextView makeButton(String label, String bgColor, String strokeColor, String textColor) {
        return makeButton(this, label, bgColor, strokeColor, textColor);
    }

    /**
     * Static so other classes with only a Context can build the same rounded, outlined text
     * button. Colors are parsed with Color.parseColor, which throws on a malformed color string.
     */
    static TextView makeButton(Context context, String label, String bgColor, String strokeColor, String textColor) {
        TextView btn = new TextView(context);
        btn.setText(label);
        btn.setTextSize(12f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.parseColor(textColor));
        btn.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(context, 8));
        bg.setColor(Color.parseColor(bgColor));
        bg.setStroke(dp(context, 1), Color.parseColor(strokeColor));
        btn.setBackground(bg);
        
        return btn;
    }

    private int dp(int value) {
        return dp(this, value);
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel; for example,
     * 16 dp at density 2.75 is 44 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

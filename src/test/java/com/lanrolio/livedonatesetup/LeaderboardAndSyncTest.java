package com.lanrolio.livedonatesetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class LeaderboardAndSyncTest {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private LivestreamStub stub;
    private LiveOverlayService service;

    @Before
    public void start() throws Exception {
        ShadowChoreographer.setPaused(true);
        stub = new LivestreamStub();
        service = Robolectric.setupService(LiveOverlayService.class);
    }

    @After
    public void stop() throws Exception {
        stub.close();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action).putExtra("serverOrigin", stub.origin), 0, 1);
        PhoneScreen.idle();
    }

    private void tap(String text) throws Exception {
        PhoneScreen.tap(text);
        PhoneScreen.launchActivities(activities);
    }

    private static String clipboard() {
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cb.hasPrimaryClip() ? cb.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    private static void assertShows(String... texts) {
        String shown = PhoneScreen.texts();
        for (String text : texts) assertTrue(text + " not in:\n" + shown, shown.contains(text));
    }

    @Test
    public void panelShowsSeededRowsAndVaultStatsThenCloses() throws Exception {
        send("leaderboard");
        assertShows("🎟️ Kho Thẻ: 3 thẻ sẵn [Garena 20K×2, Garena 50K×1] (Đã phát: 1)  •  ⚔️ Lượt: Chưa mở lượt",
                "Minh FF (@minh_ff)  [UID: 123456789]", "Đúng: 7/9 (78%)  •  Max Chuỗi: 4",
                "Đúng: 5/6 (83%)  •  Max Chuỗi: 3  •  🎁 Đã nhận: 1");
        String shown = PhoneScreen.texts();
        assertTrue(shown.indexOf("Minh FF") < shown.indexOf("Lan Xinh") && shown.indexOf("Lan Xinh") < shown.indexOf("Tuấn Pro"));
        assertFalse(shown.contains("Khách Mới"));

        tap("✖️ Đóng");
        assertTrue(PhoneScreen.windows().isEmpty());
    }

    @Test
    public void openingARoundShowsItOpen() throws Exception {
        send("leaderboard");
        tap("⚔️ Mở Dự Đoán (35s)");
        assertEquals("⚔️ Đã mở lượt Dự Đoán Thắng/Thua (35s)!", ShadowToast.getTextOfLatestToast());
        assertShows("⚔️ Lượt: 🟢 Đang mở (0 Thắng / 0 Thua)");
    }

    @Test
    public void copyTakesGameUidElseViewerId() throws Exception {
        send("leaderboard");
        tap("📋 UID");
        assertEquals("123456789", clipboard());
        tap("📋 ID");
        assertEquals("@lan.xinh", clipboard());
        assertEquals("📋 Đã copy: @lan.xinh", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void awardNeedsThePinThenCopiesTheCard() throws Exception {
        send("leaderboard");
        tap("🎁 Phát Mã");
        assertShows("🔐 XÁC NHẬN TRAO THẺ GARENA", "• Người nhận: Minh FF (@minh_ff)");
        assertFalse(PhoneScreen.texts().contains("🏆 BXH"));

        tap("✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
        assertShows("⚠️ Vui lòng nhập Mật Khẩu Admin!");
        PhoneScreen.type("0000");
        tap("✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
        assertShows("❌ Sai mật khẩu Admin!");
        assertEquals("", clipboard());

        PhoneScreen.type("2468");
        tap("✅ XÁC NHẬN PHÁT THẺ (CHÉP KÍN)");
        assertEquals("Garena 20K | Seri: GR20-0001 | Mã thẻ: 112233445566", clipboard());
        assertTrue(activities.isEmpty());
        assertShows("2 thẻ sẵn [Garena 20K×1, Garena 50K×1] (Đã phát: 2)", "Max Chuỗi: 4  •  🎁 Đã nhận: 1");
    }

    @Test
    public void resetWithThePinEmptiesTheLeaderboardAndKeepsTheVault() throws Exception {
        send("leaderboard");
        tap("🗑️ Reset BXH (Pass)");
        PhoneScreen.type("2468");
        tap("🗑️ XÁC NHẬN RESET BXH");
        assertEquals("🗑️ Đã Reset sạch BXH Dự Đoán!", ShadowToast.getTextOfLatestToast());
        assertShows("Chưa có dữ liệu dự đoán nào.", "3 thẻ sẵn");
        assertFalse(PhoneScreen.texts().contains("Minh FF"));
    }

    @Test
    public void quickTopupWithoutUidAsksForOneAndCancelBringsThePanelBack() throws Exception {
        send("leaderboard");
        tap("⚡ Nạp Hộ UID");
        assertShows("⚡ NẠP HỘ NHANH (CHẾ ĐỘ KÍN FLAG_SECURE)");
        PhoneScreen.type("2468");
        tap("⚡ RÚT THẺ & MỞ NAPTHE.VN");
        assertShows("⚠️ Vui lòng nhập Game UID nhận thẻ (VD: 123456789)!");

        tap("⬅️ Hủy");
        assertTrue(activities.isEmpty());
        assertShows("🏆 BXH DỰ ĐOÁN & KHO THẺ GARENA", "Minh FF (@minh_ff)");
    }

    @Test
    public void quickTopupWithUidOpensNaptheWithTheCardHidden() throws Exception {
        send("leaderboard");
        tap("⚡ Nạp Hộ");
        PhoneScreen.type("2468");
        tap("⚡ RÚT THẺ & MỞ NAPTHE.VN");

        assertEquals(1, activities.size());
        Activity napthe = activities.get(0).get();
        assertTrue(napthe instanceof NaptheTopupActivity);
        Intent extras = napthe.getIntent();
        assertEquals("123456789", extras.getStringExtra("topupUid"));
        assertEquals("GR20-0001", extras.getStringExtra("cardSerial"));
        assertEquals("112233445566", extras.getStringExtra("cardPin"));
        assertShows("●●●●5566", "Minh FF (@minh_ff)");
        assertEquals("", clipboard());
    }

    @Test
    public void phonkSyncDownloadsTracksThenCombatPlaysAndAuraDucksIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        byte[] track = new byte[4096];
        Arrays.fill(track, (byte) 7);
        Files.write(new File(stub.mediaDir, "aura/02_Dark_Aura.mp3").toPath(), track);
        Files.write(new File(stub.mediaDir, "combat/01_Night_Drive.mp3").toPath(), track);
        Files.write(new File(stub.mediaDir, "combat/03_Red_Line.ogg").toPath(), track);

        send("phonk_sync");
        assertEquals("✅ Đồng bộ xong! Aura: 1 • Combat: 2 (tải mới 3)", ShadowToast.getTextOfLatestToast());
        File synced = new File(service.getFilesDir(), "phonk_sync/combat/01_Night_Drive.mp3");
        assertArrayEquals(track, Files.readAllBytes(synced.toPath()));

        send("combat_toggle");
        String first = ShadowToast.getTextOfLatestToast();
        assertTrue(first, first.equals("Night Drive") || first.equals("Red Line"));
        send("combat_next");
        String second = ShadowToast.getTextOfLatestToast();
        assertTrue(second, !second.equals(first) && (second.equals("Night Drive") || second.equals("Red Line")));
        ShadowMediaPlayer combat = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, combat.getState());
        assertEquals(0.55f, combat.getLeftVolume(), 0.001f);

        // From here a track takes 1 s to prepare: the next aura's prewarmed player is still
        // preparing when the aura comes on again, and starts once it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 1000));
        send("aura_toggle");
        assertEquals("Dark Aura", ShadowToast.getTextOfLatestToast());
        assertEquals(0.08f, combat.getLeftVolume(), 0.001f);
        send("aura_toggle");
        assertEquals(0.55f, combat.getLeftVolume(), 0.001f);
        ShadowMediaPlayer prewarmed = players.get(players.size() - 1);
        send("aura_toggle");
        PhoneScreen.advance(1000);
        assertEquals(0.08f, combat.getLeftVolume(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.STARTED, prewarmed.getState());
    }

    @Test
    public void phonkSyncWithTheServerDownToastsTheFailure() throws Exception {
        stub.close();
        send("phonk_sync");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("❌ Lỗi đồng bộ nhạc: "));
    }
}

/*
 * Plays two Android music streams, a one-shot "aura" track and looping combat background music,
 * and shows a full-screen animated overlay while the aura plays. Playlists are lists of "file:" or
 * "asset:" entries. They come from a synced folder under the app's files directory, with bundled
 * assets as the fallback. syncFromServerAsync refreshes that folder on a worker thread, then
 * reloads the playlists on the main looper. The public playback methods re-post themselves to the
 * main looper, and the next aura track is prepared in advance so a start can play at once.
 * Starting the aura ducks the combat volume and attaches the overlay; stopping it restores both.
 */
package com.lanrolio.livedonatesetup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhonkAuraController {

    private static final String TAG = "PhonkAuraController";
    /**
     * Combat volume when no aura is playing, used by startCombatBgm and duckCombatBgm;
     * COMBAT_DUCKED_VOL replaces it while auraActive is true.
     */
    private static final float COMBAT_NORMAL_VOL = 0.55f;
    private static final float COMBAT_DUCKED_VOL = 0.08f;
    private static final float AURA_VOL = 0.95f;

    /**
     * onAuraStateChanged gets true with a display label on each start, and false with "" only when
     * an active aura stops; onCombatBgmStateChanged follows the same pattern for combat.
     */
    public interface AuraStateCallback {
        void onAuraStateChanged(boolean active, String trackName);
        void onCombatBgmStateChanged(boolean playing, String trackName);
    }

    /**
     * Always invoked through mainHandler, with either a summary of the finished sync or an error
     * message.
     */
    public interface SyncCallback {
        void onSyncFinished(boolean success, String message);
    }

    private final Context context;
    private final WindowManager windowManager;
    private final AuraStateCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random rng = new Random();
    /**
     * Allows one sync at a time: set by compareAndSet in syncFromServerAsync and cleared in its
     * finally block.
     */
    private final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    /**
     * Normalized with no trailing slash, so the "/api/..." and "/phonk/..." paths appended later
     * produce exactly one slash.
     */
    private String serverOrigin = "https://media-sync.example";

    /**
     * Entries look like "file:<absolute path>" or "asset:<asset dir>/<name>", are shuffled on load
     * and are read in order through the matching cursor.
     */
    private final List<String> auraTracks = new ArrayList<>();
    private final List<String> combatTracks = new ArrayList<>();
    /**
     * Index of the next entry pickNextAuraEntry returns; reaching the list size triggers a
     * reshuffle.
     */
    private int nextAuraCursor = 0;
    private int nextCombatCursor = 0;

    /**
     * Player being prepared for the next aura; startFarmingAura takes ownership of it by moving it
     * into activeAuraPlayer.
     */
    private MediaPlayer preparedAuraPlayer = null;
    /** True once preparedAuraPlayer has finished preparing and can start at once. */
    private boolean preparedAuraReady = false;
    /**
     * Label and file name of the entry loaded into preparedAuraPlayer, copied over when that
     * player becomes the active one.
     */
    private String preparedAuraName = "";
    private String preparedAuraFileName = "";

    /**
     * Set on each start and not cleared by stopFarmingAura, so it still holds the last aura after
     * a stop.
     */
    private String activeAuraFileName = "";

    private MediaPlayer activeAuraPlayer = null;
    private boolean auraActive = false;

    /**
     * combatPlaying records that combat music is wanted, so the completion and error listeners
     * know whether to chain another track.
     */
    private MediaPlayer combatPlayer = null;
    private boolean combatPlaying = false;
    private String currentCombatName = "";

    /**
     * Created on the first aura start and reused; overlayAdded tracks whether it is currently
     * attached to windowManager.
     */
    private PhonkCinematicOverlayView overlayView = null;
    private WindowManager.LayoutParams overlayParams = null;
    private boolean overlayAdded = false;

    /**
     * Loads playlists and starts preparing the first aura track on the calling thread.
     */
    public PhonkAuraController(Context context, WindowManager windowManager, AuraStateCallback callback) {
        this.context = context;
        this.windowManager = windowManager;
        this.callback = callback;
        loadPlaylistsLocalFirst();
        prewarmNextAuraAsync();
    }

    /** A null or blank origin keeps the current one. */
    public void setServerOrigin(String serverOrigin) {
        this.serverOrigin = PredictionLeaderboardDialog.normalizeOrigin(serverOrigin, this.serverOrigin);
    }

    private File getSyncRootDir() {
        return new File(context.getFilesDir(), "phonk_sync");
    }

    private File getSyncAuraDir() {
        return new File(getSyncRootDir(), "aura");
    }

    private File getSyncCombatDir() {
        return new File(getSyncRootDir(), "combat");
    }

    /**
     * JSON object mapping "category/fileName" to the server's updatedAt; its presence marks a
     * completed sync.
     */
    private File getSyncMetaFile() {
        return new File(getSyncRootDir(), "sync_meta.json");
    }

    /**
     * Each category is decided separately: synced files are used only if a sync has completed and
     * that folder holds playable files, otherwise bundled assets are used. For example, a sync
     * that produced aura files but no combat files gives a file-based aura list and an asset-based
     * combat list. Both cursors restart at zero.
     */
    private void loadPlaylistsLocalFirst() {
        auraTracks.clear();
        combatTracks.clear();

        boolean hasSynced = getSyncMetaFile().exists();

        if (hasSynced) {
            loadLocalDirInto(getSyncAuraDir(), auraTracks);
            loadLocalDirInto(getSyncCombatDir(), combatTracks);
        }

        if (auraTracks.isEmpty()) {
            loadAssetDirInto("phonk/aura", auraTracks);
        }
        if (combatTracks.isEmpty()) {
            loadAssetDirInto("phonk/combat", combatTracks);
        }

        if (auraTracks.size() > 1) Collections.shuffle(auraTracks, rng);
        if (combatTracks.size() > 1) Collections.shuffle(combatTracks, rng);

        nextAuraCursor = 0;
        nextCombatCursor = 0;

        Log.i(TAG, "Loaded phonk tracks (synced=" + hasSynced + "): aura=" + auraTracks.size() + ", combat=" + combatTracks.size());
    }

    /**
     * Files are sorted before being added, and files of 1024 bytes or less are skipped, the same
     * size limit under which a sync re-downloads a file. The extension check is case-insensitive
     * and excludes ".part" download temp files.
     */
    private void loadLocalDirInto(File dir, List<String> target) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f == null || !f.isFile() || f.length() <= 1024L) continue;
            String low = f.getName().toLowerCase();
            if (low.endsWith(".mp3") || low.endsWith(".m4a") || low.endsWith(".ogg")) {
                target.add("file:" + f.getAbsolutePath());
            }
        }
    }

    /**
     * Extensions are matched case-sensitively here, unlike local files. A listing failure is
     * logged and leaves the target list unchanged.
     */
    private void loadAssetDirInto(String assetDir, List<String> target) {
        try {
            String[] files = context.getAssets().list(assetDir);
            if (files == null) return;
            Arrays.sort(files);
            for (String name : files) {
                if (name == null) continue;
                if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".ogg")) {
                    target.add("asset:" + assetDir + "/" + name);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No bundled tracks in " + assetDir + ": " + e.getMessage());
        }
    }

    public void syncFromServerAsync(SyncCallback cb) {
        // A second call while a sync is running is not queued; its callback immediately reports
        // failure.
        if (!syncInProgress.compareAndSet(false, true)) {
            if (cb != null) mainHandler.post(() -> cb.onSyncFinished(false, "⏳ Đang đồng bộ nhạc, vui lòng đợi..."));
            return;
        }

        new Thread(() -> {
            try {
                File auraDir = getSyncAuraDir();
                File combatDir = getSyncCombatDir();
                if (!auraDir.exists()) auraDir.mkdirs();
                if (!combatDir.exists()) combatDir.mkdirs();

                // Holds the updatedAt values from the last sync. An unreadable meta file is
                // ignored, so every track is downloaded again because no known timestamp matches.
                Map<String, Long> oldMeta = new HashMap<>();
                File meta = getSyncMetaFile();
                if (meta.exists()) {
                    try {
                        String metaRaw = readTextFile(meta);
                        JSONObject obj = new JSONObject(metaRaw);
                        JSONArray names = obj.names();
                        if (names != null) {
                            for (int i = 0; i < names.length(); i++) {
                                String key = names.getString(i);
                                oldMeta.put(key, obj.optLong(key, 0L));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                String listJsonStr = httpGetString(serverOrigin + "/api/phonk-studio/tracks");
                JSONObject root = new JSONObject(listJsonStr);

                if (!root.optBoolean("success", false)) {
                    throw new Exception("Server trả lỗi khi lấy danh sách nhạc");
                }

                JSONArray tracks = root.optJSONArray("tracks");
                if (tracks == null) tracks = new JSONArray();

                Set<String> wantAura = new HashSet<>();
                Set<String> wantCombat = new HashSet<>();
                JSONObject newMeta = new JSONObject();
                int downloaded = 0;
                int totalAura = 0;
                int totalCombat = 0;

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject item = tracks.optJSONObject(i);
                    if (item == null) continue;

                    // A track is used only if it is enabled (default true) and the server reports
                    // its output file exists (default false).
                    boolean enabled = item.optBoolean("enabled", true);
                    boolean ready = item.optBoolean("outputExists", false);
                    if (!enabled || !ready) continue;

                    // Any category other than exactly "combat", including a missing one, is
                    // treated as aura.
                    String category = "combat".equals(item.optString("category", "aura")) ? "combat" : "aura";

                    String outputFile = item.optString("outputFile", "").trim();
                    String outputUrl = item.optString("outputUrl", "").trim();
                    long updatedAt = item.optLong("updatedAt", 0L);

                    if (outputFile.isEmpty() || outputUrl.isEmpty()) continue;

                    File targetDir = "combat".equals(category) ? combatDir : auraDir;
                    File localFile = new File(targetDir, outputFile);
                    // Rejects names whose canonical path leaves the category folder, such as
                    // "../x.mp3".
                    if (!isInsideDir(targetDir, localFile)) continue;

                    // Key used in the meta file, for example "aura/song.mp3".
                    String metaKey = category + "/" + outputFile;
                    if ("combat".equals(category)) {
                        wantCombat.add(outputFile);
                        totalCombat++;
                    } else {
                        wantAura.add(outputFile);
                        totalAura++;
                    }

                    Long knownUpdatedAt = oldMeta.get(metaKey);
                    // Downloads when the file is missing or 1024 bytes or less, when the track has
                    // no stored timestamp, or when the timestamp differs. For example, a stored
                    // 1700 and a 2 MB file with server value 1700 is skipped; server value 1800
                    // downloads it again.
                    boolean needDownload = (!localFile.exists()) || localFile.length() <= 1024L || knownUpdatedAt == null || knownUpdatedAt != updatedAt;

                    if (needDownload) {
                        // A relative URL such as "/phonk/a.mp3" is appended to serverOrigin;
                        // anything starting with "http" (including https) is used as given.
                        String full = outputUrl.startsWith("http") ? outputUrl : (serverOrigin + outputUrl);
                        // A failed download throws out of the loop, so that sync does no pruning,
                        // does not rewrite the meta file and does not reload the playlists; files
                        // already downloaded stay.
                        downloadFileAtomic(full, localFile);
                        downloaded++;
                    }

                    // Only tracks listed in this response are written, so tracks removed on the
                    // server drop out of the meta file.
                    newMeta.put(metaKey, updatedAt);
                }

                int removed = 0;
                // Deletes every file in each folder not named in this response, including leftover
                // ".part" files.
                removed += pruneDir(auraDir, wantAura);
                removed += pruneDir(combatDir, wantCombat);

                // Written last; from then on loadPlaylistsLocalFirst prefers the synced folders.
                writeTextFile(meta, newMeta.toString());

                final int outAura = totalAura;
                final int outCombat = totalCombat;
                final int outDownloaded = downloaded;
                final int outRemoved = removed;
                // Playlists are reloaded on the main looper, where playback reads them. While an
                // aura is playing, the player already prepared for the next one is kept.
                mainHandler.post(() -> {
                    loadPlaylistsLocalFirst();
                    if (!auraActive) prewarmNextAuraAsync();
                    String msg = "✅ Đồng bộ xong! Aura: " + outAura + " • Combat: " + outCombat
                            + " (tải mới " + outDownloaded + (outRemoved > 0 ? ", xóa " + outRemoved : "") + ")";
                    Log.i(TAG, msg);
                    if (cb != null) cb.onSyncFinished(true, msg);
                });

            } catch (Exception e) {
                Log.w(TAG, "Phonk sync skipped/failed: " + e.getMessage());
                if (cb != null) {
                    String failMsg = "❌ Lỗi đồng bộ nhạc: " + e.getMessage();
                    mainHandler.post(() -> cb.onSyncFinished(false, failMsg));
                }
            } finally {
                // Cleared on success and on failure; the success post may run after the flag is
                // already cleared.
                syncInProgress.set(false);
            }
        }, "PhonkOneShotSync").start();
    }

    /**
     * Appending the separator stops a sibling folder from matching. For base ".../aura", the path
     * ".../aura2/x" fails because the prefix checked is ".../aura/". Any error counts as outside.
     */
    private boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns only the number of files actually deleted; a failed delete is not counted.
     */
    private int pruneDir(File dir, Set<String> keepFileNames) {
        int removed = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f == null || !f.isFile()) continue;
            if (!keepFileNames.contains(f.getName())) {
                if (f.delete()) removed++;
            }
        }
        return removed;
    }

    /**
     * Non-2xx responses throw "HTTP <code>". Lines are joined without separators, which is enough
     * for the JSON bodies read here.
     */
    private String httpGetString(String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(12000);

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }

        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        } finally {
            conn.disconnect();
        }
        return sb.toString();
    }

    /**
     * Streams into "<name>.part" and renames it at the end, so a file carries its final name only
     * once complete. The old target is deleted first because renameTo onto an existing file is
     * platform-dependent; a failed rename throws.
     */
    private void downloadFileAtomic(String urlStr, File target) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(25000);

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " (" + target.getName() + ")");
        }

        File parent = target.getParentFile();
        File temp = new File(parent, target.getName() + ".part");

        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buf = new byte[16 * 1024];
            int read;
            while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
        } finally {
            conn.disconnect();
        }

        if (target.exists()) target.delete();
        if (!temp.renameTo(target)) throw new Exception("Không lưu được file " + target.getName());
    }

    /**
     * Joins lines without separators; the meta file is written as a single JSON line, so nothing
     * is lost.
     */
    private String readTextFile(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private void writeTextFile(File f, String text) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private AudioAttributes buildGameMusicAudioAttrs() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Strips the source prefix, folders, extension, a leading "digits_" and underscores. For
     * example, "asset:phonk/aura/03_Night_Drive.mp3" becomes "Night Drive". Null, empty or fully
     * stripped input gives "Phonk".
     */
    private String formatTrackLabel(String trackEntry) {
        if (trackEntry == null || trackEntry.isEmpty()) return "Phonk";
        String fileName = trackEntry;
        if (fileName.startsWith("file:")) fileName = fileName.substring(5);
        else if (fileName.startsWith("asset:")) fileName = fileName.substring(6);
        // Only '/' is treated as a separator here, unlike extractEntryFileName.
        int slash = fileName.lastIndexOf('/');
        if (slash >= 0) fileName = fileName.substring(slash + 1);
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot intact.
        if (dot > 0) fileName = fileName.substring(0, dot);
        fileName = fileName.replaceFirst("^\\d+_", "");
        fileName = fileName.replace("_", " ").trim();
        return fileName.isEmpty() ? "Phonk" : fileName;
    }

    /**
     * Returns entries in shuffled order and reshuffles after the last one. If the new first entry
     * is the one just played, it swaps places with the second to avoid an immediate repeat.
     * Example: after [A,B,C] ends on C, a shuffle to [C,A,B] becomes [A,C,B]. Returns null when
     * the list is empty.
     */
    private String pickNextAuraEntry() {
        if (auraTracks.isEmpty()) return null;
        if (nextAuraCursor >= auraTracks.size()) {
            String lastTrack = auraTracks.get(auraTracks.size() - 1);
            Collections.shuffle(auraTracks, rng);
            if (auraTracks.size() > 1 && auraTracks.get(0).equals(lastTrack)) {
                Collections.swap(auraTracks, 0, 1);
            }
            nextAuraCursor = 0;
        }
        return auraTracks.get(nextAuraCursor++);
    }

    /**
     * Same scheme as pickNextAuraEntry, using the combat list and its own cursor.
     */
    private String pickNextCombatEntry() {
        if (combatTracks.isEmpty()) return null;
        if (nextCombatCursor >= combatTracks.size()) {
            String lastTrack = combatTracks.get(combatTracks.size() - 1);
            Collections.shuffle(combatTracks, rng);
            if (combatTracks.size() > 1 && combatTracks.get(0).equals(lastTrack)) {
                Collections.swap(combatTracks, 0, 1);
            }
            nextCombatCursor = 0;
        }
        return combatTracks.get(nextCombatCursor++);
    }

    /**
     * "file:" entries are opened by path. Other entries are treated as asset paths, with or
     * without the "asset:" prefix.
     */
    private void setPlayerEntrySource(MediaPlayer player, String trackEntry) throws Exception {
        if (trackEntry.startsWith("file:")) {
            player.setDataSource(trackEntry.substring(5));
            return;
        }
        String assetPath = trackEntry.startsWith("asset:") ? trackEntry.substring(6) : trackEntry;
        try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath)) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (Exception e) {
            // Fallback for assets that cannot be opened as a file descriptor (e.g. compressed ones):
            // copies the asset into cacheDir so MediaPlayer can open it by path.
            File cacheDir = new File(context.getCacheDir(), "phonk_cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The asset path is flattened into one name, for example "phonk/aura/a.mp3" becomes
            // "phonk_aura_a.mp3".
            File cachedFile = new File(cacheDir, assetPath.replace("/", "_"));
            // A non-empty cached copy is reused as is, without comparing it to the asset.
            if (!cachedFile.exists() || cachedFile.length() == 0L) {
                try (InputStream in = context.getAssets().open(assetPath);
                     FileOutputStream out = new FileOutputStream(cachedFile)) {
                    byte[] buf = new byte[16 * 1024];
                    int read;
                    while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
                }
            }
            player.setDataSource(cachedFile.getAbsolutePath());
        }
    }

    /**
     * Advances the aura cursor, so the prepared track is the one that plays next. Any earlier
     * prepared player is released before the new one is prepared asynchronously.
     */
    private void prewarmNextAuraAsync() {
        if (auraTracks.isEmpty()) return;
        String entry = pickNextAuraEntry();
        if (entry == null) return;
        releaseQuietly(preparedAuraPlayer);
        preparedAuraPlayer = null;
        // Cleared before the new player exists so the flag never describes a player that is still
        // preparing.
        preparedAuraReady = false;
        preparedAuraName = formatTrackLabel(entry);
        preparedAuraFileName = extractEntryFileName(entry);
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(buildGameMusicAudioAttrs());
            setPlayerEntrySource(mp, entry);
            mp.setVolume(AURA_VOL, AURA_VOL);
            mp.setOnPreparedListener(p -> {
                // The identity check ignores callbacks from a player that a later prewarm or a
                // start has already replaced or taken.
                if (preparedAuraPlayer == p) preparedAuraReady = true;
                Log.i(TAG, "Prewarmed 0ms aura track ready: " + preparedAuraName);
            });
            mp.setOnErrorListener((p, w, x) -> {
                releaseQuietly(p);
                if (preparedAuraPlayer == p) preparedAuraPlayer = null;
                return true;
            });
            // Assigned before prepareAsync so the listeners' identity checks can match this
            // player.
            preparedAuraPlayer = mp;
            mp.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Failed prewarming aura track " + entry, e);
            releaseQuietly(mp);
            preparedAuraPlayer = null;
        }
    }

    public boolean isAuraActive() {
        return auraActive;
    }

    public String getCurrentAuraFileName() {
        return activeAuraFileName != null ? activeAuraFileName : "";
    }

    /**
     * Keeps the extension and handles both '/' and '\' separators. For example,
     * "file:/data/x/aura/song.mp3" gives "song.mp3"; null gives "".
     */
    private String extractEntryFileName(String trackEntry) {
        if (trackEntry == null) return "";
        String fileName = trackEntry;
        if (fileName.startsWith("file:")) fileName = fileName.substring(5);
        else if (fileName.startsWith("asset:")) fileName = fileName.substring(6);
        int slash1 = fileName.lastIndexOf('/');
        int slash2 = fileName.lastIndexOf('\\');
        int slash = Math.max(slash1, slash2);
        if (slash >= 0) fileName = fileName.substring(slash + 1);
        return fileName;
    }

    /**
     * Calls from other threads are re-posted to the main looper and return at once.
     */
    public void toggleFarmingAura() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::toggleFarmingAura);
            return;
        }
        if (auraActive) stopFarmingAura();
        else startFarmingAura();
    }

    public void startFarmingAura() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::startFarmingAura);
            return;
        }

        // Retries loading if the aura list is empty, for example when no tracks were available at
        // construction.
        if (auraTracks.isEmpty()) loadPlaylistsLocalFirst();

        // Restarting while active drops the current track without a stop callback, because
        // auraActive stays true.
        stopActiveAuraPlayerOnly();
        auraActive = true;
        duckCombatBgm(true);
        attachCinematicOverlay();

        String name;
        // Use the prewarmed player if there is one, otherwise prepare a track synchronously
        MediaPlayer playerToStart = preparedAuraPlayer;
        boolean playerPrepared = preparedAuraReady;
        // Must be cleared before prewarmNextAuraAsync runs at the end, which releases whatever
        // preparedAuraPlayer holds; otherwise it would release the player now playing.
        preparedAuraPlayer = null;

        if (playerToStart != null) {
            name = preparedAuraName;
            activeAuraFileName = preparedAuraFileName;
            activeAuraPlayer = playerToStart;
            // The aura plays one track: completion or an error posts stopFarmingAura.
            activeAuraPlayer.setOnCompletionListener(mp -> mainHandler.post(this::stopFarmingAura));
            activeAuraPlayer.setOnErrorListener((mp, w, x) -> {
                mainHandler.post(this::stopFarmingAura);
                return true;
            });

            try {
                // If it is prepared, start immediately; if still preparing, start from the prepared
                // callback, because start() while preparing reports an error instead of throwing.
                if (playerPrepared) {
                    activeAuraPlayer.start();
                } else {
                    // Replaces the prewarm listener. It starts only if this player is still the
                    // active one and the aura was not stopped or restarted before preparing
                    // finished.
                    activeAuraPlayer.setOnPreparedListener(p -> {
                        if (activeAuraPlayer == p && auraActive) {
                            try {
                                p.start();
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Aura start failed", e);
                stopFarmingAura();
                return;
            }
        } else {
            // Fallback when no prewarmed player is available
            String trackEntry = pickNextAuraEntry();
            name = formatTrackLabel(trackEntry);
            activeAuraFileName = extractEntryFileName(trackEntry);
            if (trackEntry != null) {
                MediaPlayer mp = null;
                try {
                    mp = new MediaPlayer();
                    mp.setAudioAttributes(buildGameMusicAudioAttrs());
                    setPlayerEntrySource(mp, trackEntry);
                    mp.setVolume(AURA_VOL, AURA_VOL);
                    mp.prepare();
                    mp.setOnCompletionListener(p -> mainHandler.post(this::stopFarmingAura));
                    activeAuraPlayer = mp;
                    mp.start();
                } catch (Exception e) {
                    Log.e(TAG, "Sync aura fallback failed", e);
                    releaseQuietly(mp);
                    // Because auraActive is already true, this undoes the duck and overlay and
                    // reports the aura as stopped.
                    stopFarmingAura();
                    return;
                }
            }
        }

        // The next track is prepared after the callback so the following start can play
        // immediately.
        if (callback != null) callback.onAuraStateChanged(true, name);
        prewarmNextAuraAsync();
    }

    /**
     * Always releases the player, removes the overlay and restores combat volume, but fires the
     * callback only if an aura was active.
     */
    public void stopFarmingAura() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::stopFarmingAura);
            return;
        }
        boolean wasActive = auraActive;
        auraActive = false;
        stopActiveAuraPlayerOnly();
        detachCinematicOverlay();
        duckCombatBgm(false);
        if (wasActive && callback != null) callback.onAuraStateChanged(false, "");
    }

    /**
     * Leaves preparedAuraPlayer untouched so the next start can still use it.
     */
    private void stopActiveAuraPlayerOnly() {
        if (activeAuraPlayer != null) {
            releaseQuietly(activeAuraPlayer);
            activeAuraPlayer = null;
        }
    }

    public boolean isCombatBgmPlaying() {
        return combatPlaying;
    }

    public void toggleCombatBgm() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::toggleCombatBgm);
            return;
        }
        if (combatPlaying) stopCombatBgm();
        else startCombatBgm();
    }

    /**
     * startCombatBgm already releases the current player and picks the next entry, so it also
     * serves as skip.
     */
    public void nextCombatTrack() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::nextCombatTrack);
            return;
        }
        startCombatBgm();
    }

    /**
     * Prepares synchronously on the main thread. With no combat tracks it returns without touching
     * the current player or calling the callback. The starting volume depends on whether an aura
     * is active.
     */
    public void startCombatBgm() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::startCombatBgm);
            return;
        }

        if (combatTracks.isEmpty()) loadPlaylistsLocalFirst();

        String trackEntry = pickNextCombatEntry();
        if (trackEntry == null) return;

        releaseQuietly(combatPlayer);
        combatPlayer = null;
        // Set before preparing; a failure below resets it and reports combat as stopped.
        combatPlaying = true;
        currentCombatName = formatTrackLabel(trackEntry);

        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(buildGameMusicAudioAttrs());
            setPlayerEntrySource(mp, trackEntry);
            float vol = auraActive ? COMBAT_DUCKED_VOL : COMBAT_NORMAL_VOL;
            mp.setVolume(vol, vol);
            // Chains the next track on completion, and skips to the next one on error, only while
            // combat is still wanted.
            mp.setOnCompletionListener(p -> {
                if (combatPlaying) mainHandler.post(this::startCombatBgm);
            });
            mp.setOnErrorListener((p, w, x) -> {
                if (combatPlaying) mainHandler.post(this::startCombatBgm);
                return true;
            });
            mp.prepare();
            combatPlayer = mp;
            mp.start();
            if (callback != null) callback.onCombatBgmStateChanged(true, currentCombatName);
        } catch (Exception e) {
            Log.e(TAG, "Failed playing combat track " + trackEntry, e);
            releaseQuietly(mp);
            combatPlayer = null;
            combatPlaying = false;
            if (callback != null) callback.onCombatBgmStateChanged(false, "");
        }
    }

    public void stopCombatBgm() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::stopCombatBgm);
            return;
        }
        boolean wasPlaying = combatPlaying;
        combatPlaying = false;
        currentCombatName = "";
        releaseQuietly(combatPlayer);
        combatPlayer = null;
        if (wasPlaying && callback != null) callback.onCombatBgmStateChanged(false, "");
    }

    /**
     * No-op unless combat is playing. Example: an aura start sets 0.08, and its stop sets 0.55
     * again.
     */
    private void duckCombatBgm(boolean ducked) {
        if (combatPlayer == null || !combatPlaying) return;
        float vol = ducked ? COMBAT_DUCKED_VOL : COMBAT_NORMAL_VOL;
        try {
            combatPlayer.setVolume(vol, vol);
        } catch (Exception ignored) {}
    }

    /**
     * Off the main thread, the two stop calls are re-posted, while the prepared player is released
     * right away on the calling thread.
     */
    public void releaseAll() {
        stopFarmingAura();
        stopCombatBgm();
        releaseQuietly(preparedAuraPlayer);
        preparedAuraPlayer = null;
    }

    /**
     * Each step swallows its own exception so a failure in stop or reset does not skip release.
     */
    private void releaseQuietly(MediaPlayer player) {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (Exception ignored) {}
        try {
            player.reset();
        } catch (Exception ignored) {}
        try {
            player.release();
        } catch (Exception ignored) {}
    }

    /**
     * Builds the view and window parameters once; the window is not focusable or touchable, so
     * input passes to what is underneath. Each call restarts the animation even if the view is
     * already attached.
     */
    private void attachCinematicOverlay() {
        if (windowManager == null) return;
        if (overlayView == null) overlayView = new PhonkCinematicOverlayView(context);
        if (overlayParams == null) {
            // Accessibility overlay on API 22 and later, system overlay before that.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT
            );
            overlayParams.gravity = Gravity.TOP | Gravity.START;
            overlayParams.alpha = 1.0f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                overlayParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
        overlayView.startEffect();
        if (!overlayAdded) {
            try {
                windowManager.addView(overlayView, overlayParams);
                overlayAdded = true;
            } catch (Exception e) {
                Log.w(TAG, "TYPE_ACCESSIBILITY_OVERLAY rejected for Phonk overlay, trying TYPE_APPLICATION_OVERLAY: " + e.getMessage());
                // Fall back to an application overlay window
                try {
                    // Application overlay on API 26 and later, phone window before that.
                    int fallbackType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                    // The changed type stays in overlayParams, so later attaches go straight to
                    // the fallback type.
                    overlayParams.type = fallbackType;
                    windowManager.addView(overlayView, overlayParams);
                    overlayAdded = true;
                } catch (Exception ex2) {
                    Log.e(TAG, "Failed adding Phonk cinematic overlay fallback", ex2);
                }
            }
        }
    }

    private void detachCinematicOverlay() {
        if (overlayView != null) overlayView.stopEffect();
        // overlayAdded is reset even if removal throws, so the next attach adds the view again.
        if (overlayAdded && windowManager != null && overlayView != null) {
            try {
                windowManager.removeViewImmediate(overlayView);
            } catch (Exception ignored) {}
            overlayAdded = false;
        }
    }

    /**
     * While running, each frame draws a pulsing tint, a vignette, letterbox bars that slide in and
     * white flashes, then schedules the next frame 33 ms later.
     */
    private static class PhonkCinematicOverlayView extends View {
        private final Paint tintPaint = new Paint();
        private final Paint barPaint = new Paint();
        private final Paint flashPaint = new Paint();
        private final Paint vignettePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private boolean running = false;
        private long startAtMs = 0L;
        /**
         * Rebuilt only when the view size changes, since the gradient depends on width and height.
         */
        private RadialGradient cachedVignette = null;
        private int cachedW = 0;
        private int cachedH = 0;

        public PhonkCinematicOverlayView(Context context) {
            super(context);
            barPaint.setColor(Color.BLACK);
            barPaint.setStyle(Paint.Style.FILL);
            tintPaint.setStyle(Paint.Style.FILL);
            flashPaint.setStyle(Paint.Style.FILL);
        }

        public void startEffect() {
            running = true;
            startAtMs = SystemClock.uptimeMillis();
            invalidate();
        }

        /**
         * Only clears the flag; the next onDraw draws nothing and schedules no further frame,
         * which ends the loop.
         */
        public void stopEffect() {
            running = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!running) return;
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            long elapsed = Math.max(0, SystemClock.uptimeMillis() - startAtMs);
            // Beat period is 461 ms; rhythm starts each beat at 1 and decays as (1-phase)^3.
            // Example: at elapsed 230, phase ≈ 0.499, rhythm ≈ 0.126, and tintAlpha = round(134 +
            // 2.26) = 136; at a beat start it is 152.
            float pulsePhase = (elapsed % 461L) / 461f;
            float rhythm = (float) Math.pow(1f - pulsePhase, 3.0);
            int tintAlpha = Math.round(134f + (rhythm * 18f));
            tintPaint.setColor(Color.argb(tintAlpha, 9, 14, 26));
            canvas.drawRect(0, 0, w, h, tintPaint);

            if (cachedVignette == null || cachedW != w || cachedH != h) {
                cachedW = w;
                cachedH = h;
                // The radius is slightly larger than the centre-to-corner distance, so corners sit
                // at about 0.96 of it (0.5/0.52) and get an alpha near 225 instead of the final
                // 235.
                float radius = (float) Math.hypot(w * 0.52f, h * 0.52f);
                cachedVignette = new RadialGradient(
                        w * 0.50f,
                        h * 0.50f,
                        radius,
                        new int[]{
                                Color.argb(0, 0, 0, 0),
                                Color.argb(40, 0, 0, 0),
                                Color.argb(185, 0, 0, 0),
                                Color.argb(235, 0, 0, 0)
                        },
                        new float[]{0f, 0.48f, 0.80f, 1f},
                        Shader.TileMode.CLAMP
                );
                vignettePaint.setShader(cachedVignette);
            }
            canvas.drawRect(0, 0, w, h, vignettePaint);

            // Bars grow over 180 ms with ease-out. At 90 ms, barT = 0.5 and eased = 0.75. Full
            // height is 9.2% of h, for example 220.8 px when h = 2400.
            float barT = 1f - Math.min(1f, elapsed / 180f);
            float eased = 1f - (barT * barT);
            float barHeight = h * 0.092f * eased;
            canvas.drawRect(0, 0, w, barHeight, barPaint);
            canvas.drawRect(0, h - barHeight, w, h, barPaint);

            // Opening flash for the first 160 ms: at 80 ms, p = 0.5 and alpha = round(185 × 0.25)
            // = 46. After that, a fainter flash shows while rhythm > 0.65, which is about the
            // first 62 ms of each beat, with alpha up to round(0.35 × 55) = 19.
            if (elapsed < 160L) {
                float p = 1f - (elapsed / 160f);
                int alpha = Math.round(185f * p * p);
                flashPaint.setColor(Color.argb(alpha, 255, 255, 255));
                canvas.drawRect(0, 0, w, h, flashPaint);
            } else if (rhythm > 0.65f) {
                int impact = Math.round((rhythm - 0.65f) * 55f);
                flashPaint.setColor(Color.argb(impact, 226, 232, 240));
                canvas.drawRect(0, 0, w, h, flashPaint);
            }
            // About 30 frames per second while running.
            postInvalidateDelayed(33L);
        }
    }
}

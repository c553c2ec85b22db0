/*
 * Keeps each player's latest webcam frame as a registered texture, together with the position and
 * offsets that arrived with it. updatePlayerWebcam decodes the image bytes on the calling thread.
 * It then queues the pixel copy, circular masking and texture create-or-reuse through
 * class_310.method_1551().execute. Removal, expiry and cleanup run as queued tasks too, each
 * closing an entry's image before its texture. The map is keyed by player UUID with one entry per
 * player. Every read through getAllPlayerWebcams also queues removal of entries older than ten
 * seconds.
 */
package my.prilerio.webcammod.network;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import my.prilerio.webcammod.WebcamMod;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class OtherPlayerWebcamManager {
    /**
     * The ConcurrentHashMap lets the map be read while queued tasks replace or remove entries,
     * with no external locking.
     */
    private static final Map<UUID, PlayerWebcamData> playerWebcams = new ConcurrentHashMap<>();

    public static void updatePlayerWebcam(UUID playerId, double x, double y, double z,
                                          float offsetX, float offsetY, float offsetZ, byte[] imageData) {
        try {
            // Decoding runs on the thread that calls this method. Bytes ImageIO cannot read give
            // null, and that update is dropped without a log line.
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageData));
            if (bufferedImage == null) return;

            // The lambda captures the decoded image and every argument, so the queued task works
            // on exactly this update's values.
            class_310.method_1551().execute(() -> {
                try {
                    int width = bufferedImage.getWidth();
                    int height = bufferedImage.getHeight();
                    class_1011 nativeImage = new class_1011(width, height, false);

                    // The radius is half the shorter side. A 320x240 frame gives r = 120 centred
                    // at (160, 120), so the strips at the left and right sides fall outside the
                    // circle.
                    int r = Math.min(width, height) / 2;
                    int cx = width / 2;
                    int cy = height / 2;

                    // Circular mask with a one-pixel soft edge
                    for (int yy = 0; yy < height; yy++) {
                        for (int xx = 0; xx < width; xx++) {
                            int abgr = argbToAbgr(bufferedImage.getRGB(xx, yy));

                            int dx = xx - cx;
                            int dy = yy - cy;
                            double dist = Math.sqrt(dx * dx + dy * dy);
                            // Pixels within r are opaque. Within one pixel beyond r, alpha fades
                            // linearly: dist = r + 0.25 gives (int)(0.75 * 255) = 191. Beyond r +
                            // 1 alpha is 0, and the source alpha is always discarded.
                            int alpha = dist <= r ? 0xFF :
                                    dist <= r + 1 ? (int)((r + 1 - dist) * 255) : 0;

                            // Only the low 24 colour bits of the converted pixel are kept, and the
                            // mask alpha takes the top byte.
                            nativeImage.method_4305(xx, yy, (alpha << 24) | (abgr & 0xFFFFFF));
                        }
                    }

                    PlayerWebcamData old = playerWebcams.get(playerId);
                    class_1043 texture;
                    class_2960 textureId;

                    // Reusing the existing texture keeps its id registered. The previous image is
                    // closed before the new one is set, so it is released and not left behind.
                    if (old != null && old.getTexture() != null) {
                        texture = old.getTexture();
                        textureId = old.getTextureId();
                        class_1011 prev = texture.method_4525();
                        if (prev != null) prev.close();
                        texture.method_4526(nativeImage);
                    } else {
                        // On a player's first frame the texture is created and registered under an
                        // id built from the mod id and the player UUID, which gives each player a
                        // distinct id.
                        texture = new class_1043(() -> WebcamMod.MODID + "_player_" + playerId, nativeImage);
                        textureId = class_2960.method_60655(WebcamMod.MODID, "player_" + playerId);
                        class_310.method_1551().method_1531().method_4616(textureId, texture);
                    }

                    texture.method_4524();

                    // A fresh record is stored on every update, stamped with the current time, so
                    // expiry counts from the latest frame.
                    playerWebcams.put(playerId, new PlayerWebcamData(
                            playerId, x, y, z, offsetX, offsetY, offsetZ, texture, textureId, System.currentTimeMillis()));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs as a queued task like the updates, so it comes after any update queued earlier for the
     * same player.
     */
    public static void removePlayerWebcam(UUID playerId) {
        class_310.method_1551().execute(() -> {
            PlayerWebcamData data = playerWebcams.remove(playerId);
            if (data != null && data.getTexture() != null) {
                try {
                    class_1011 image = data.getTexture().method_4525();
                    if (image != null) image.close();
                    data.getTexture().close();
                } catch (Exception e) {
                    System.err.println("[WebcamMod] Error closing texture for player " + playerId + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the live map, not a copy. Expired entries are only queued for removal, so callers
     * can still see them until that task runs.
     */
    public static Map<UUID, PlayerWebcamData> getAllPlayerWebcams() {
        long currentTime = System.currentTimeMillis();
        // An entry expires once it is more than 10000 ms old. For example, timestamp 1000 checked
        // at 11001 differs by 10001 and is selected.
        List<Map.Entry<UUID, PlayerWebcamData>> expiredEntries = playerWebcams.entrySet().stream()
                .filter(entry -> currentTime - entry.getValue().getTimestamp() > 10000)
                .toList();
        if (!expiredEntries.isEmpty()) {
            class_310.method_1551().execute(() -> {
                for (Map.Entry<UUID, PlayerWebcamData> entry : expiredEntries) {
                    // Only the entry found expired is removed; if a new update replaced it
                    // meanwhile, the newer entry and its texture stay.
                    PlayerWebcamData data = entry.getValue();
                    if (playerWebcams.remove(entry.getKey(), data) && data.getTexture() != null) {
                        try {
                            class_1011 image = data.getTexture().method_4525();
                            if (image != null) image.close();
                            data.getTexture().close();
                        } catch (Exception e) {
                            System.err.println("[WebcamMod] Error closing expired texture: " + e.getMessage());
                        }
                    }
                }
            });
        }
        return playerWebcams;
    }

    /**
     * Closes every stored image and texture and empties the map in one queued task. Updates queued
     * after this task add entries again.
     */
    public static void cleanup() {
        class_310.method_1551().execute(() -> {
            playerWebcams.values().forEach(data -> {
                if (data.getTexture() != null) {
                    try {
                        class_1011 image = data.getTexture().method_4525();
                        if (image != null) image.close();
                        data.getTexture().close();
                    } catch (Exception e) {
                        System.err.println("[WebcamMod] Error during cleanup: " + e.getMessage());
                    }
                }
            });
            playerWebcams.clear();
        });
    }

    /**
     * Swaps the red and blue bytes while alpha and green keep their places. For example,
     * 0x80112233 becomes 0x80332211.
     */
    private static int argbToAbgr(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * An immutable record of one player's latest frame: position, offsets, texture and id, and the
     * receipt time that getAllPlayerWebcams uses for expiry.
     */
    public static class PlayerWebcamData {
        private final UUID playerId;
        private final double x, y, z;
        private final float offsetX, offsetY, offsetZ;
        private final class_1043 texture;
        private final class_2960 textureId;
        private final long timestamp;

        public PlayerWebcamData(UUID playerId, double x, double y, double z,
                                float offsetX, float offsetY, float offsetZ,
                                class_1043 texture, class_2960 textureId, long timestamp) {
            this.playerId = playerId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.texture = texture;
            this.textureId = textureId;
            this.timestamp = timestamp;
        }

        public UUID getPlayerId() { return playerId; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getOffsetX() { return offsetX; }
        public float getOffsetY() { return offsetY; }
        public float getOffsetZ() { return offsetZ; }
        public class_1043 getTexture() { return texture; }
        public class_2960 getTextureId() { return textureId; }
        public long getTimestamp() { return timestamp; }
    }
}

/*
 * Parses incoming webcam payloads and builds outgoing ones, all framed as an int length followed
 * by that many UTF-8 bytes naming an action. registerClientNetworking registers the payload in
 * both directions and installs one receiver. The receiver rebuilds a buffer from the payload
 * bytes, reads the action and dispatches to handleWebcamUpdate or handleWebcamDisabled, which hand
 * decoded values to OtherPlayerWebcamManager. The three send methods write their frames into a
 * fresh buffer, copy its readable bytes into a WebcamPayload and send it. Malformed incoming
 * frames are logged and dropped instead of escaping the receiver.
 */
package my.prilerio.webcammod.network;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.imageio.ImageIO;

import my.prilerio.webcammod.WebcamMod;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;

public class NetworkHandler {

    /**
     * Registration has to happen before any payload of this type is sent or received. The same ID
     * and codec serve both server-to-client and client-to-server play traffic, so one payload type
     * carries every action.
     */
    public static void registerClientNetworking() {
        PayloadTypeRegistry.playS2C().register(WebcamPayload.ID, WebcamPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(WebcamPayload.ID, WebcamPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(WebcamPayload.ID, (payload, context) -> {
            try {
                class_2540 buf = createBufFromBytes(payload.data());

                int actionLength = buf.readInt();
                // Rejects a negative length or one longer than what is left, so the array below
                // never outgrows the payload. For example, a 5-byte payload whose int reads 12
                // leaves 1 readable byte and is dropped.
                if (actionLength < 0 || actionLength > buf.readableBytes()) {
                    System.err.println("[WebcamMod] Invalid action length: " + actionLength);
                    return;
                }
                byte[] actionBytes = new byte[actionLength];
                buf.method_52979(actionBytes);
                String action = new String(actionBytes, StandardCharsets.UTF_8);

                // An unknown action is only logged, and the rest of the frame is ignored.
                switch (action) {
                    case "WEBCAM_UPDATE" -> handleWebcamUpdate(buf);
                    case "WEBCAM_DISABLED" -> handleWebcamDisabled(buf);
                    default -> System.err.println("[WebcamMod] Unknown action: " + action);
                }
            } catch (Exception e) {
                // Any parse failure, such as reading past the end of a short payload, ends here,
                // so one bad packet only costs a log line.
                System.err.println("[WebcamMod] Error handling packet: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Copies the payload bytes into a new buffer so the fields can be read back in order with the
     * buffer's read methods.
     */
    private static class_2540 createBufFromBytes(byte[] data) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_52983(data);
        buf.method_52988(0);
        return buf;
    }

    /**
     * Fields are read in this fixed order: ID length and UTF-8 UUID text, three doubles for
     * position, three floats for offsets, then image length and image bytes. Any change to the
     * frame layout has to keep this order.
     */
    private static void handleWebcamUpdate(class_2540 buf) {
        try {
            int idLength = buf.readInt();
            // UUID text in standard form is 36 characters, so the 100-byte cap only bounds the
            // allocation. Malformed text still fails in UUID.fromString and is reported by the
            // IllegalArgumentException branch.
            if (idLength <= 0 || idLength > 100) {
                System.err.println("[WebcamMod] Invalid player ID length: " + idLength);
                return;
            }

            byte[] idBytes = new byte[idLength];
            buf.method_52979(idBytes);
            UUID playerId = UUID.fromString(new String(idBytes, StandardCharsets.UTF_8));

            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float offsetX = buf.readFloat();
            float offsetY = buf.readFloat();
            float offsetZ = buf.readFloat();

            int imageLength = buf.readInt();
            // Zero, negative or oversized lengths drop the whole update. A length under the
            // 1,000,000 cap but beyond the remaining bytes makes the read below throw, and the
            // generic branch catches it.
            if (imageLength <= 0 || imageLength > 1000000) {
                System.err.println("[WebcamMod] Invalid image length: " + imageLength);
                return;
            }

            byte[] imageData = new byte[imageLength];
            buf.method_52979(imageData);

            System.out.println("[WebcamMod] Received webcam update for " + playerId + " with offsets: " +
                    offsetX + ", " + offsetY + ", " + offsetZ);

            // The manager decodes these raw bytes itself and queues the texture work.
            OtherPlayerWebcamManager.updatePlayerWebcam(playerId, x, y, z, offsetX, offsetY, offsetZ, imageData);

        } catch (IllegalArgumentException e) {
            // UUID.fromString signals bad text with IllegalArgumentException, so ID problems are
            // reported apart from other failures.
            System.err.println("[WebcamMod] Invalid UUID in webcam update: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[WebcamMod] Error processing webcam update: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses the same ID framing as handleWebcamUpdate with nothing after the UUID. The entry and
     * its texture are released in the task queued by removePlayerWebcam.
     */
    private static void handleWebcamDisabled(class_2540 buf) {
        try {
            int idLength = buf.readInt();
            if (idLength <= 0 || idLength > 100) {
                System.err.println("[WebcamMod] Invalid player ID length in disabled message: " + idLength);
                return;
            }

            byte[] idBytes = new byte[idLength];
            buf.method_52979(idBytes);
            UUID playerId = UUID.fromString(new String(idBytes, StandardCharsets.UTF_8));

            System.out.println("[WebcamMod] Received webcam disabled for " + playerId);
            OtherPlayerWebcamManager.removePlayerWebcam(playerId);

        } catch (IllegalArgumentException e) {
            System.err.println("[WebcamMod] Invalid UUID in webcam disabled: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[WebcamMod] Error processing webcam disabled: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Frame layout: length-prefixed action, the three offsets from WebcamMod, then the
     * length-prefixed JPEG bytes. Unlike the update frame parsed above, it carries no player ID or
     * position.
     */
    public static void sendWebcamData(BufferedImage image) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            class_2540 buf = PacketByteBufs.create();

            byte[] actionBytes = "WEBCAM_DATA".getBytes(StandardCharsets.UTF_8);
            buf.method_53002(actionBytes.length);
            buf.method_52983(actionBytes);

            buf.method_52941(WebcamMod.offsetX);
            buf.method_52941(WebcamMod.offsetY);
            buf.method_52941(WebcamMod.offsetZ);

            // If ImageIO has no JPEG writer for this image, write returns false without throwing,
            // imgBytes stays empty and a length of zero is sent.
            ImageIO.write(image, "jpg", baos);
            byte[] imgBytes = baos.toByteArray();

            buf.method_53002(imgBytes.length);
            buf.method_52983(imgBytes);

            // Everything written so far is copied into a plain array, because WebcamPayload
            // carries bytes rather than a buffer.
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);

            ClientPlayNetworking.send(new WebcamPayload(data));

        } catch (IOException e) {
            // Only the IOException from image encoding is caught here, so runtime failures from
            // the buffer or from sending reach the caller.
            System.err.println("[WebcamMod] Error sending webcam data: " + e.getMessage());
        }
    }

    /**
     * Sends a frame that holds only the length-prefixed action name.
     */
    public static void sendWebcamDisabled() {
        try {
            class_2540 buf = PacketByteBufs.create();

            byte[] actionBytes = "WEBCAM_DISABLE".getBytes(StandardCharsets.UTF_8);
            buf.method_53002(actionBytes.length);
            buf.method_52983(actionBytes);

            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);

            ClientPlayNetworking.send(new WebcamPayload(data));
            System.out.println("[WebcamMod] Sent webcam disabled");

        } catch (Exception e) {
            System.err.println("[WebcamMod] Error sending webcam disable: " + e.getMessage());
        }
    }

    /**
     * Sends the same action-only frame as sendWebcamDisabled, but under the REQUEST_NEARBY name.
     */
    public static void requestNearbyWebcams() {
        try {
            class_2540 buf = PacketByteBufs.create();

            byte[] actionBytes = "REQUEST_NEARBY".getBytes(StandardCharsets.UTF_8);
            buf.method_53002(actionBytes.length);
            buf.method_52983(actionBytes);

            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);

            ClientPlayNetworking.send(new WebcamPayload(data));

        } catch (Exception e) {
            System.err.println("[WebcamMod] Error sending request nearby: " + e.getMessage());
        }
    }
}

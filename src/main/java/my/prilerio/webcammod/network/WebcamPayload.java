/*
 * Wraps one byte array as a custom payload under the mod id with path main. The codec writes the
 * bytes without a length prefix and reads back everything readable, so the whole payload body is
 * the data array and any framing lives inside it.
 */
package my.prilerio.webcammod.network;

import my.prilerio.webcammod.WebcamMod;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record WebcamPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<WebcamPayload> ID = new class_8710.class_9154<>(class_2960.method_60655(WebcamMod.MODID, "main"));

    public static final class_9139<class_9129, WebcamPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_52983(payload.data),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.method_52979(bytes);
                return new WebcamPayload(bytes);
            }
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}

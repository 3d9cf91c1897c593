/*
 * Checks that the mini program code routes return images holding the expected QR content, with the
 * names drawn in a strip below the code. Each image is decoded with ZXing, and its text is
 * compared with the page plus the scene. When no scene is given, the expected scene WX_A1_O1 is
 * made from agent_code A1 and organ_id O1 in PARAMS; an explicit scene such as S1 passes through
 * unchanged.
 */
package com.evvivex.wx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class UnlimitedJobsTest extends JobsTestBase {

    private static final String PARAMS = "&agent_code=A1&organ_id=O1&agent_name=Agent&organ_name=Org";

    /**
     * The image is the QR code of the page and scene, with the names drawn in the strip below it.
     */
    private static void assertMarkedCode(byte[] jpeg, String pageAndScene) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(image)))).getText();
        assertEquals(pageAndScene, text);
        boolean drawn = false;
        // Samples the row 12 pixels above the bottom edge and reads the low byte of each RGB
        // value, the blue channel; any value under 100 counts as ink, so an all-white strip fails.
        for (int x = 0; x < image.getWidth(); x++) {
            drawn |= (image.getRGB(x, image.getHeight() - 12) & 0xff) < 100;
        }
        assertTrue(drawn, "no name drawn below the code");
    }

    @Test
    void miniCodeImageHoldsTheAgentsScene() throws Exception {
        HttpResponse<byte[]> answer = get("/mini/v1.0/getUnlimited.do?appId=" + APP_ID + PARAMS + "&pages=pages/index");
        // This route answers 201 with the raw image bytes, not a JSON wrapper.
        assertEquals(201, answer.statusCode());
        assertMarkedCode(answer.body(), "pages/index?scene=WX_A1_O1");
    }

    @Test
    void miniCodeImageAsBase64HoldsTheGivenScene() throws Exception {
        String base64 = (String) data(call("/mini/v1.0/getUnlimited4Base64.do?appId=" + APP_ID + PARAMS + "&scene=S1"))
                .get("base64");
        // No pages parameter is given, so the content starts with ?scene=; the stub server turns a
        // null page into an empty string.
        assertMarkedCode(Base64.getDecoder().decode(base64), "?scene=S1");
    }

    @Test
    void olderSingleAppCodeImageHoldsTheAgentsScene() throws Exception {
        assertMarkedCode(get("/wx/v1.0/getUnlimited.do?" + PARAMS).body(), "?scene=WX_A1_O1");
    }
}

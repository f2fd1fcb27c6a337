/*
 * Checks, under Robolectric's application context, that an XML body survives encode and then
 * decode unchanged, and that the element name does not show in the encoded text.
 */
package de.daldazo.servicenative.assistance.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaceEncrypterTest {

    @Test
    public void encodeThenDecodeGivesBackTheXml() throws Exception {
        RaceEncrypter crypter = new RaceEncrypter(RuntimeEnvironment.getApplication());
        String xml = "<InputRegistrar><Referencia>WVWZZZ1JZXW000001</Referencia></InputRegistrar>";

        String sent = crypter.encode(xml);

        assertFalse(sent.contains("Referencia"));
        // The encoded text is Base64, which is plain ASCII, so getBytes with the default charset
        // yields the exact characters decode must read.
        assertEquals(xml, crypter.decode(new ByteArrayInputStream(sent.getBytes())));
    }
}

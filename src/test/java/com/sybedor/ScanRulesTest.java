package com.sybedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules a scan rests on: decoding trouble-code replies, and loading the module lists. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    private static List<String> codes(String reply, int mode) {
        return new TroubleCodeParser(reply, mode).parseCodes();
    }

    @Test
    public void emissionCodesAreDecodedPerModeAndFraming() {
        // CAN, headers on: id and PCI lead each frame, a count follows the mode byte
        assertEquals(Arrays.asList("P0300", "P0420"), codes("7E8 06 43 02 03 00 04 20\r\r>", 3));
        assertEquals(Arrays.asList("P0133", "C0035", "B1000", "U0100"),
                codes("7E8 10 0A 43 04 01 33 40 35\r7E8 21 90 00 C1 00\r\r>", 3));
        // headers off, pending codes of mode 07
        assertEquals(Arrays.asList("P0442"), codes("47 01 04 42\r\r>", 7));
        // J1850/K-line: no count, three codes a line, P0000 pads
        assertEquals(Arrays.asList("P0171", "P0301"), codes("4A 01 71 03 01 00 00\r\r>", 10));
        assertTrue(codes("NO DATA\r\r>", 3).isEmpty());
        try {
            codes("7E8 06 47 02 03 00 04 20\r\r>", 3);
            fail("a mode 07 reply is no answer to mode 03");
        } catch (ResponseFormatException expected) {
        }
    }

    @Test
    public void udsRepliesAreNormalizedWhateverTheirLength() {
        // eight data tokens: the seventh is padding, as in longer replies
        assertEquals(Arrays.asList("59", "02", "FF", "01", "33", "00", "08"),
                Arrays.asList(DtcResponseParser.normalizeResponse("7E8 07 59 02 FF 01 33 00 08 AA")));
    }

    @Test
    public void moduleEntriesThatAreEqualHashAlike() {
        EnhancedData engine = new EnhancedData();
        engine.acronym = "OBD2";
        engine.requestId = "7E0";
        EnhancedData other = new EnhancedData();
        other.acronym = "OBD2";
        other.requestId = "7DF";
        assertEquals(engine, other);
        assertEquals(1, new HashSet<>(Arrays.asList(engine, other)).size());
    }

    @Test
    public void negativeResponsesAreToldFromData() {
        assertTrue(NegativeResponses.isNegativeResponse("7F 19 78\r\r>"));
        assertTrue(NegativeResponses.isNegativeResponse("7E8 03 7F 19 21\r\r>"));
        assertFalse(NegativeResponses.isNegativeResponse("7F 19 11\r\r>"));
        assertFalse(NegativeResponses.isNegativeResponse("59 02 FF 01 33 00 08\r\r>"));
    }

    private static List<String> modules(String asset, ObdProtocolType bus, String vehicleCode, Manufacturer make, int protocol) throws Exception {
        ReporterHolder.init();
        ArrayList<EnhancedData> modules = new ModuleXmlParser(AssetDecryptor.readDecryptedAsset(
                RuntimeEnvironment.getApplication().getAssets().open(asset)), bus, vehicleCode, make, protocol).parseModules();
        List<String> names = new ArrayList<>();
        for (EnhancedData module : modules) {
            names.add(module.acronym + (module.commonModule ? "*" : ""));
        }
        return names;
    }

    @Test
    public void moduleListsAreLoadedPerMakeAndBus() throws Exception {
        // GM: 11-bit modules on protocol 6, the common ones (CDL) marked
        assertEquals(Arrays.asList("ECM*", "TCM*", "BCM", "EBCM*", "SDM*"), modules("GM_CAN.xml", ObdProtocolType.CAN, null, Manufacturer.GM, 6));
        // 29-bit modules count only on the 29-bit protocols (7 and 9)
        assertEquals(Arrays.asList("ABS*"), modules("Chrysler_29CAN.xml", ObdProtocolType.CAN, null, Manufacturer.CHRYSLER, 7));
        assertTrue(modules("Chrysler_29CAN.xml", ObdProtocolType.CAN, null, Manufacturer.CHRYSLER, 6).isEmpty());
        // BMW: only the chassis whose vins hold VIN[3..6], named by chassis
        assertEquals(Arrays.asList("BMW8E9GDME*", "BMW8E9GDSC*", "BMW8E9GFEM"), modules("bmw-modules.xml", ObdProtocolType.CAN, "8E9G", Manufacturer.BMW, 6));
        assertTrue(modules("bmw-modules.xml", ObdProtocolType.CAN, "3A5C", Manufacturer.BMW, 6).isEmpty());
        // VW on CAN_B: modules told apart by their CAN ids, as on CAN
        assertEquals(Arrays.asList("VAG1KKENG*", "VAG1KKABS*", "VAG1KKBCM"), modules("vag-modules-tcs.xml", ObdProtocolType.CAN_B, "1KK", Manufacturer.VOLKSWAGEN, 6));
    }

    @Test
    public void shortKlineLinesAndSingleCodeRepliesAreRead() {
        // a K-line line of six tokens holds no whole third pair: it is passed over, the next line read
        ReporterHolder.init();
        ToyotaKlineDtcReader fixed = new ToyotaKlineDtcReader(new EnhancedData());
        fixed.parseFixedCodes("43 01 71 03 01 00\r43 01 33 00 00 00 00\r");
        assertEquals(Arrays.asList("P0133"), fixed.codes);
        // an E3 reply with exactly one code
        assertEquals(1, new ToyotaKlineDtcReader(new EnhancedData()).parseE2E3Codes("01 E3 01 01 33 20", ""));
    }

    @Test
    public void aModuleGetsTheBitTableAndTroubleCodesReadInItAndNoOthers() throws Exception {
        ReporterHolder.init();
        String xml = "<modules><module Acronym=\"ABS\" Request_ID=\"760\" Response_ID=\"768\">"
                + "<address byte=\"01\"><bit bitNum=\"0\" c=\"C0035\" Description=\"Wheel speed\"/></address><tc c=\"C1234\" d=\"Pump\"/></module>"
                // left out on an 11-bit bus
                + "<module Acronym=\"SRS\" Request_ID=\"737\" Response_ID=\"73F\" bus29bit=\"1\">"
                + "<address byte=\"02\"><bit bitNum=\"1\" c=\"B0001\" Description=\"Squib\"/></address><tc c=\"B0002\" d=\"Belt\"/></module>"
                + "<module Acronym=\"BCM\" Request_ID=\"726\" Response_ID=\"72E\"/></modules>";
        ArrayList<EnhancedData> modules = new ModuleXmlParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                ObdProtocolType.CAN, null, Manufacturer.GM, 6).parseModules();
        assertEquals(2, modules.size());
        assertEquals(Collections.singleton(8), ((ResponseTable) modules.get(0).dataMap.get("dtcBitKey")).entries.keySet());
        assertEquals(Collections.singleton("C1234"), ((StringOverrides) modules.get(0).dataMap.get("DTC_KEY")).overrides.keySet());
        assertTrue(modules.get(1).dataMap.isEmpty());
    }
}

/*
 * Builds the registrar for TAG scans, wiring one BtScanCallback that is both the registrar's
 * config and the TagScanner2's scan callback.
 */
package com.talvario.sdk;

class BtScanTagRegistrar extends BtScanRegistrar {
    static BtScanTagRegistrar create(CoreEnv env, TagServices tagServices, BtScanBootstraper bootstraper) {
        // The callback is given the tag controller rather than the tag store that the SVR
        // registrar uses.
        BtScanCallback config = new BtScanCallback(BtScanType.TAG, tagServices.getTagController(), env.getInternalConfiguration(), bootstraper);
        TagScanner2 scanner = new TagScanner2(env, config);
        return new BtScanTagRegistrar(config, scanner);
    }

    BtScanTagRegistrar(BtScanCallback config, BtScanner scanner) {
        super(config, scanner);
    }

    @Override
    BtScanType getScanType() {
        return BtScanType.TAG;
    }

    @Override
    String getLogTag() {
        return "BtScan5TagRegistrar";
    }
}

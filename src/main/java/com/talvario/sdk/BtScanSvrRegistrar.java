/*
 * Builds the registrar for SVR scans, wiring one BtScanCallback that is both the registrar's
 * config and the SvrScanner's scan callback.
 */
package com.talvario.sdk;

class BtScanSvrRegistrar extends BtScanRegistrar {
    static BtScanSvrRegistrar create(CoreEnv env, TagServices tagServices, BtScanBootstraper bootstraper) {
        // The callback is given the tag store, unlike the tag registrar, which passes the tag
        // controller.
        BtScanCallback config = new BtScanCallback(BtScanType.SVR, tagServices.getTagStore(), env.getInternalConfiguration(), bootstraper);
        SvrScanner scanner = new SvrScanner(env, config);
        return new BtScanSvrRegistrar(config, scanner);
    }

    BtScanSvrRegistrar(BtScanCallback config, BtScanner scanner) {
        super(config, scanner);
    }

    @Override
    BtScanType getScanType() {
        return BtScanType.SVR;
    }

    @Override
    String getLogTag() {
        return "BtScan5SvrRegistrar";
    }
}

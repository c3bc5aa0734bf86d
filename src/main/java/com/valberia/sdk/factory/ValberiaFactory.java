package com.valberia.sdk.factory;

import com.valberia.sdk.base.ValberiaDevice;
import com.valberia.sdk.device.Valberia08ABT;
import com.valberia.sdk.device.NIBP01;

public class ValberiaFactory {
    private static class FactoryHolder {
        private static final ValberiaFactory instance = new ValberiaFactory();
    }

    private ValberiaFactory() {
    }

    public static ValberiaFactory getInstance() {
        return FactoryHolder.instance;
    }

    /**
     * Matching is by substring, and the first match wins. NIBP05 maps to NIBP01, and NIBP04 maps
     * to Valberia08ABT. An unmatched name returns null, and a null name throws.
     */
    public ValberiaDevice createContectDevice(String deviceName) {
        // 通过设备名称可以看出，需要创建的是什么设备
        ValberiaDevice valberiaDevice = null;
        if (deviceName.contains("NIBP01")){
            valberiaDevice = new NIBP01();
        }else if (deviceName.contains("NIBP05")){
            valberiaDevice = new NIBP01();
        }else if (deviceName.contains("NIBP03")){
            valberiaDevice = new Valberia08ABT();
        }else if (deviceName.contains("NIBP04")) {
            valberiaDevice = new Valberia08ABT();
        }
        return valberiaDevice;
    }
}

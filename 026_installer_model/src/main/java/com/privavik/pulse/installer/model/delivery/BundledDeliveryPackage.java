package com.privavik.pulse.installer.model.delivery;

public class BundledDeliveryPackage {
}

package com.privavik.pulse.installer.validation.defaults;

public class InstallerDefaultsServices {
}

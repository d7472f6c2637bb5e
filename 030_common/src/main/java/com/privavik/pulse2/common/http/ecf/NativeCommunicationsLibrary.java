package com.privavik.pulse2.common.http.ecf;

public class NativeCommunicationsLibrary {
}

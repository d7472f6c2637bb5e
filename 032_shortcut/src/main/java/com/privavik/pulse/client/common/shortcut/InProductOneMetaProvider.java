package com.privavik.pulse.client.common.shortcut;

public class InProductOneMetaProvider {
}

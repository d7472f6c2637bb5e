package com.privavik.pulse.installer.model.parser;

public class ModelParserException {
}

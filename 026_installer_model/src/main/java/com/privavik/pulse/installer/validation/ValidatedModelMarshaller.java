package com.privavik.pulse.installer.validation;

public class ValidatedModelMarshaller {
}

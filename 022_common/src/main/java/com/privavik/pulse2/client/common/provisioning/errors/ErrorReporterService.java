package com.privavik.pulse2.client.common.provisioning.errors;

public class ErrorReporterService {
}

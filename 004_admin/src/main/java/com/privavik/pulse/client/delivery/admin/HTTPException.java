package com.privavik.pulse.client.delivery.admin;

public class HTTPException extends Exception {
}

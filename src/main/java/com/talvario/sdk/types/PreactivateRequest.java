package com.talvario.sdk.types;

public class PreactivateRequest {
}

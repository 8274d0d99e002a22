package com.talvario.sdk.types;

public class SetVehicleTagV1Request {
}

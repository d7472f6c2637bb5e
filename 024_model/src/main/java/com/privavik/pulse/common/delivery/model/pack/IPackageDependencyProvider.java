package com.privavik.pulse.common.delivery.model.pack;

public interface IPackageDependencyProvider {
}

package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlTransient;

/**
 * A model object that the server owns: clients read it and never commit it.
 */
@XmlTransient
public abstract class ImmutableModelObject extends ModelObject {
}

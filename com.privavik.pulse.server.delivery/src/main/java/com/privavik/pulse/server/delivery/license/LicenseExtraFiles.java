/*
 * Model decorator that holds named byte arrays and looks them up by name; its initialize and
 * modelReloaded hooks do nothing.
 */
package com.privavik.pulse.server.delivery.license;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Map;

public class LicenseExtraFiles implements IModelDecorator {

  private Map<String, byte[]> extraFiles;

  public LicenseExtraFiles() {
  }

  public void setExtraFiles( Map<String, byte[]> extraFiles ) {
    this.extraFiles = extraFiles;
  }

  public byte[] getExtraFile( String name ) {
    // Requires setExtraFiles to have been called first, and the lookup uses the exact name as the
    // map key.
    return extraFiles.get( name );
  }

  public void initialize( ModelObject modelObject, Object context ) {
  }

  public void modelReloaded() {
  }
}

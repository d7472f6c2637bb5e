/*
 * Builds the "Most Popular Software" table for the marketplace being shown, listing software by
 * recent usage. On every modelChanged, updatePopularSoftware reads two global metrics buckets, one
 * for pack software and one for library software. It keeps entries whose ID ends in "::" plus the
 * marketplace ID and whose usage is positive. Each entry is resolved to a display row by
 * getPopularSoftwareObject and passed through addToPopularSet into a TreeSet bounded at
 * POPULAR_SOFTWARE_LIMIT. The set's array becomes the input of popularViewer, which
 * PopularVisualization renders using the PopularColumns layout. popularViewer is created in
 * doCreateControls, so that method must run before any refresh.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityBucket;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceOverviewPopularSection extends
    ConsoleVersionedModelObjectSection<Marketplace> {

  private TransGroup group;
  /**
   * Table of the current top entries; every refresh replaces its input as a whole.
   */
  private TransTableViewer popularViewer;
  /**
   * Maximum number of rows kept. Once the set holds this many entries, addToPopularSet evicts the
   * lowest-count entry to make room.
   */
  private final static int POPULAR_SOFTWARE_LIMIT = 100;
  
  private final IAdminDashboard dashboard;
  
  public MarketplaceOverviewPopularSection(IAdminDashboard dashboard) {
    super(dashboard);
    this.dashboard = dashboard;
  }
  
  @Override
  protected Control doCreateControls(Composite parent) {
    group = new TransGroup("overviewpopulargroup", dashboard.getBranding(), parent);
    GridData layout = new GridData( GridData.FILL, GridData.FILL, true, true);
    group.setLayoutData( layout);
    GridLayout gl = new GridLayout(2, false);
    gl = GridLayoutUtil.toGroupWithTableLayout(gl);
    gl.verticalSpacing = 4;
    group.setLayout( gl);
    group.setText( "Most Popular Software");
    group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.marketplace_popular));
    
    popularViewer = new PopularVisualization(dashboard.getBranding()).createViewer( group);
    popularViewer.getTable().setLayoutData( new GridData(GridData.FILL, GridData.FILL, true, true) );
    // ArrayContentProvider matches the Object[] input that updatePopularSoftware passes in.
    popularViewer.setContentProvider(new ArrayContentProvider());
    return group;
  }

  
  
  /**
   * Updates to single objects are ignored here; the table is rebuilt only through modelChanged.
   */
  @Override
  protected void modelUpdated(ModelObject... objects) {
  }

  @Override
  protected void modelChanged() {
    updatePopularSoftware();
  }

  
  private void updatePopularSoftware() {
    // SoftwareComparator orders by count descending, so set.last() is the entry with the least
    // usage. Entries that compare equal on count, name, kind and library name are kept only once.
    SortedSet<PopularSoftware> set = new TreeSet<PopularSoftware>(new SoftwareComparator());
    GlobalMetricsEntityBucket packBucket = AdminConsoleRoot.getRoot().
        getMetrics( GlobalMetricsEntityType.PACK_SOFTWARE_MARKETPLACE);
    // Metric IDs are read as hub::software::marketplace, so this suffix picks the entries for the
    // shown marketplace. For marketplace m7, the ID p1::s3::m7 matches and p1::s3::m70 does not.
    String endOfId = "::"+getModelObject().getId();
    if (packBucket != null) {
      for( GlobalMetricsEntity e : packBucket.getMetricEntities()) {
        String id = e.getId();
        if (!id.endsWith(endOfId) ) {
          continue;
        }
        // Entries with zero or negative usage are skipped, so they never take a row.
        int usage = e.getValueOf(GlobalMetricsEntityValueType.USAGE);
        if (usage <= 0) {
          continue;
        }
        // Null when the hub or the software can't be resolved; the metric entry is then dropped.
        PopularSoftware pop = getPopularSoftwareObject(id, usage);
        if (pop == null) {
          continue;
        }
        addToPopularSet(set, pop);
      }
    }
    // Library entries go through the same filter and into the same set, so packs and libraries
    // compete for the one limit of POPULAR_SOFTWARE_LIMIT rows.
    GlobalMetricsEntityBucket libBucket = AdminConsoleRoot.getRoot().
        getMetrics(GlobalMetricsEntityType.LIBRARY_SOFTWARE_MARKETPLACE);
    if (libBucket != null) {
    for( GlobalMetricsEntity e : libBucket.getMetricEntities()) {
      String id = e.getId();
      if (!id.endsWith(endOfId) ) {
        continue;
      }
      int usage = e.getValueOf(GlobalMetricsEntityValueType.USAGE);
      if (usage <= 0) {
        continue;
      }
      PopularSoftware pop = getPopularSoftwareObject(id, usage);
      if (pop == null) {
        continue;
      }
      addToPopularSet(set, pop);
    }
    }
    // When no entry qualifies, the table is given an empty input.
    if (!set.isEmpty()) {
      popularViewer.setInput(set.toArray());
    } else {
      popularViewer.setInput(new Object[0]);
    }
  }
  
  /**
   * Below the limit the entry is simply added. At the limit it replaces the current lowest only
   * when its count is strictly higher, so a tie keeps the entry already held. With 100 rows whose
   * lowest count is 5, a new count of 5 is discarded and a count of 6 evicts that row.
   */
  private void addToPopularSet(SortedSet<PopularSoftware> set, PopularSoftware pop) {
    if (set.size() == POPULAR_SOFTWARE_LIMIT) {
      PopularSoftware lowest = set.last();
      if (lowest.getCount() < pop.getCount()) {
        set.remove(lowest);
        set.add(pop);
      }
    } else {
      set.add(pop);
    }
  }
  
  /**
   * The text before the first "::" is the hub ID, and the text between the first and last "::" is
   * the software ID, so "p1::s3::m7" gives hub "p1" and software "s3". The hub is looked up as a
   * software pack first and only then as a third-party library. Null is returned when neither
   * yields a match.
   */
  private PopularSoftware getPopularSoftwareObject(String id, int usage) {
    String hub = null;
    String swId = null;
    
    if (id.indexOf("::") != -1 && id.lastIndexOf("::") != -1) {
      hub = id.substring(0, id.indexOf("::"));
      swId = id.substring(id.indexOf("::")+2, id.lastIndexOf("::"));
    }
    if (hub == null || swId == null) {
      return null;
    }
    SoftwarePack hubPack = AdminConsoleRoot.getRoot().getLibraryPackById(hub);
    if (hubPack != null) {
      ExposedSoftware esw = hubPack.getExposedSoftwareByID( swId);
      if (esw == null) {
        return null;
      }
      return new PopularSoftware( esw.getName(), usage, "Pack", hubPack.getBranding().getTitle());
    }
    ThirdPartyLibrary lib = AdminConsoleRoot.getRoot().getThirdPartyLibraryByID( hub);
    if (lib == null) {
      return null;
    }
    // Only the last version in the library's sorted version set is searched for the software.
    SortedSet<ThirdPartyLibraryVersion> versions = lib.getVersions();
    ThirdPartyLibraryVersion version = versions.last();
    SortedSet<ExposedIU> libExposed = version.getExposed();
    if (libExposed == null) {
      return null;
    }
    Iterator<ExposedIU> itlibexp = libExposed.iterator();
    while (itlibexp.hasNext()) {
      ExposedIU esw = itlibexp.next();
      String installableUnitID = esw.getInstallableUnitId();
      // Each exposed unit's installable unit ID is converted with MetricIDService and compared to
      // the software ID taken from the metric ID.
      String metricID = MetricIDService.installableUnitIDToMetricID(installableUnitID, 32);
      if (metricID.equals(swId)) {
        return new PopularSoftware( esw.getTitle(), usage, "Library", lib.getTitle());
      }
    }
    return null;
  }
  
  /**
   * Row value for the table: display name, usage count, kind ("Pack" or "Library") and the title
   * of the pack or library, which is shown in the Source column.
   */
  private class PopularSoftware implements Comparable<PopularSoftware> {
    private String name;
    private int count;
    private String kind;
    private String libraryName;
    
    
    public PopularSoftware(String name, int count, String kind, String libraryName) {
      this.name = name;
      this.count = count;
      this.kind = kind;
      this.libraryName = libraryName;
    }
    
    public int getCount() {
      return count;
    }
    
    public String getKind() {
      return kind;
    }
    
    public String getName() {
      return name;
    }
    
    public String getLibraryName() {
      return libraryName;
    }
    
    /**
     * Orders by name, then kind, then library name, each descending because o is compared against
     * this. Usage count plays no part.
     */
    @Override
    public int compareTo(PopularSoftware o) {
      if (this == o) {
        return 0;
      }
      int result = CompareUtil.nullSafeCompare(o.name, name);  // higher to lower order
      if (result != 0) {
        return result;
      }
      result = o.kind.compareTo(kind);
      if (result != 0) {
        return result;
      }      
      return o.libraryName.compareTo(libraryName);
    }
  }
  
  /**
   * Supplies the cell text for each PopularColumns value, the column weights and the order in
   * which table rows are sorted.
   */
  private class PopularVisualization 
      extends TraditionalTransTableVisualization<PopularSoftware, MarketplaceOverviewPopularSection.PopularColumns>{

    public PopularVisualization(ITransBrandingProvider branding) {
      super("popularvisualization", branding, PopularColumns.class);
    }

    @Override
    protected String getText(PopularSoftware se, PopularColumns column) {
      switch (column) {
      case NAME:
        return se.getName();
      case SOURCE:
        // Source shows the title followed by the kind, e.g. "Core Tools - Pack".
        return se.getLibraryName() + " - " + se.getKind();
      case COUNT:
        // The singular form is used only for exactly one: 1 gives "1 system" and 3 gives "3
        // systems".
        if (se.getCount() == 1) {
          return se.getCount() + " system";
        }
        return se.getCount() + " systems";
      }
      return null;
    }

    @Override
    protected int compare(PopularSoftware left, PopularSoftware right) {
      int result = CompareUtil.nullSafeCompare(right.getCount(), left.getCount());
      if (result != 0) {
        return result;
      }
      result = AlphanumericComparator.compareAlphanum(left.getName(), right.getName());
      if (result == 0) {
        result = CompareUtil.nullSafeCompare(left.getLibraryName(), right.getLibraryName());
      }
      if (result == 0) {
        return CompareUtil.nullSafeCompare(left.getKind(), right.getKind());
      }
      return result;
    }

    @Override
    protected ColumnLayoutData getColumnLayoutData(PopularColumns column, TransTableViewer viewer) {
      switch(column) {
        // Weights 40/35/25 split the table width in that proportion.
        case NAME: return new ColumnWeightData(40);
        case SOURCE: return new ColumnWeightData(35);
        case COUNT: return new ColumnWeightData(25);
      }
      return null;
    }

    @Override
    protected String getColumnHeader(PopularColumns column) {
      return column.getHeader();
    }
    
  }

  /**
   * Table columns in display order; each constant carries its header text.
   */
  private enum PopularColumns {
    NAME("Name"), SOURCE("Source"), COUNT("Recent Usage");
    
    private String header;
    
    private PopularColumns(String header) {
      this.header = header;
    }
    
    public String getHeader() {
      return header;
    }
  }
  
  /**
   * Ordering for the bounded TreeSet: count descending, then alphanumeric name, then kind, then
   * library name. The first element is the most used and the last is the least used, which
   * addToPopularSet relies on for eviction.
   */
  private final class SoftwareComparator implements Comparator<PopularSoftware> {
    @Override
    public int compare(PopularSoftware left, PopularSoftware right) {
      int result = CompareUtil.nullSafeCompare(right.getCount(), left.getCount());
      if (result != 0) {
        return result;
      }
      result = AlphanumericComparator.compareAlphanum(left.getName(), right.getName());
      if (result == 0) {
        result = CompareUtil.nullSafeCompare(left.getKind(), right.getKind());
      }
      if (result == 0) {
        return CompareUtil.nullSafeCompare(left.getLibraryName(), right.getLibraryName());
      }
      return result;
    }
  }


}

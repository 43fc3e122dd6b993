// Stand-in for the maker's analytics schema: the usage event of the URL assistant plug-in, in the shape of a
// protobuf-java message (immutable message, newBuilder()/setX/build(), getX/hasX).
package com.google.wireless.android.sdk.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class AppLinksAssistantEvent {
  public enum EventSource {
    NEW_LINK_CREATION_SIDE_PANEL,
    OVERVIEW_TABLE_SEARCH_BOX,
    OVERVIEW_TABLE_FIX_ALL_APP_CHECKS_BUTTON,
    OVERVIEW_TABLE_FILTERS,
    FIX_WEB_CHECKS_CREATE_JSON_BUTTON,
    FIX_WEB_CHECKS_SAVE_JSON_BUTTON,
    FIX_WEB_CHECKS_SINGLE_DOMAIN_DIFF_BUTTON,
    FIX_ONE_DOMAIN_PAGE,
    FIX_ONE_DOMAIN_WEB_CHECKS_SAVE_JSON_BUTTON,
    VALIDATION,
    DLLA_APP_SCREEN_OPEN_CONFIRMATION,
  }

  public enum EventState {
    OPENED,
    COMPLETED,
    FAILED,
  }

  public enum LinkFilterOption {
    NONE,
    MANIFEST_ISSUES,
    UNKNOWN,
  }

  private final EventSource eventSource;
  private final EventState eventState;
  private final IntentFilterFix intentFilterFix;
  private final LinkFilterOption linkFilterOption;
  private final ValidationSummary validationSummary;
  private final LinksRecord linksRecord;

  private AppLinksAssistantEvent(Builder b) {
    eventSource = b.eventSource;
    eventState = b.eventState;
    intentFilterFix = b.intentFilterFix;
    linkFilterOption = b.linkFilterOption;
    validationSummary = b.validationSummary;
    linksRecord = b.linksRecord;
  }

  public static Builder newBuilder() { return new Builder(); }

  public boolean hasEventSource() { return eventSource != null; }
  /** Null when not set. */
  public EventSource getEventSource() { return eventSource; }
  public boolean hasEventState() { return eventState != null; }
  /** Null when not set. */
  public EventState getEventState() { return eventState; }
  public boolean hasIntentFilterFix() { return intentFilterFix != null; }
  public IntentFilterFix getIntentFilterFix() { return intentFilterFix != null ? intentFilterFix : IntentFilterFix.getDefaultInstance(); }
  public boolean hasLinkFilterOption() { return linkFilterOption != null; }
  /** Null when not set. */
  public LinkFilterOption getLinkFilterOption() { return linkFilterOption; }
  public boolean hasValidationSummary() { return validationSummary != null; }
  public ValidationSummary getValidationSummary() { return validationSummary != null ? validationSummary : ValidationSummary.getDefaultInstance(); }
  public boolean hasLinksRecord() { return linksRecord != null; }
  public LinksRecord getLinksRecord() { return linksRecord != null ? linksRecord : LinksRecord.getDefaultInstance(); }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AppLinksAssistantEvent e)) return false;
    return eventSource == e.eventSource && eventState == e.eventState && Objects.equals(intentFilterFix, e.intentFilterFix)
      && linkFilterOption == e.linkFilterOption && Objects.equals(validationSummary, e.validationSummary)
      && Objects.equals(linksRecord, e.linksRecord);
  }

  @Override
  public int hashCode() { return Objects.hash(eventSource, eventState, intentFilterFix, linkFilterOption, validationSummary, linksRecord); }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder("AppLinksAssistantEvent{");
    if (eventSource != null) s.append(" eventSource=").append(eventSource);
    if (eventState != null) s.append(" eventState=").append(eventState);
    if (intentFilterFix != null) s.append(" intentFilterFix=").append(intentFilterFix);
    if (linkFilterOption != null) s.append(" linkFilterOption=").append(linkFilterOption);
    if (validationSummary != null) s.append(" validationSummary=").append(validationSummary);
    if (linksRecord != null) s.append(" linksRecord=").append(linksRecord);
    return s.append(" }").toString();
  }

  public static final class Builder {
    private EventSource eventSource;
    private EventState eventState;
    private IntentFilterFix intentFilterFix;
    private LinkFilterOption linkFilterOption;
    private ValidationSummary validationSummary;
    private LinksRecord linksRecord;

    private Builder() {}

    public Builder setEventSource(EventSource value) { eventSource = Objects.requireNonNull(value); return this; }
    public Builder setEventState(EventState value) { eventState = Objects.requireNonNull(value); return this; }
    public Builder setIntentFilterFix(IntentFilterFix value) { intentFilterFix = Objects.requireNonNull(value); return this; }
    public Builder setIntentFilterFix(IntentFilterFix.Builder value) { return setIntentFilterFix(value.build()); }
    public Builder setLinkFilterOption(LinkFilterOption value) { linkFilterOption = Objects.requireNonNull(value); return this; }
    public Builder setValidationSummary(ValidationSummary value) { validationSummary = Objects.requireNonNull(value); return this; }
    public Builder setValidationSummary(ValidationSummary.Builder value) { return setValidationSummary(value.build()); }
    public Builder setLinksRecord(LinksRecord value) { linksRecord = Objects.requireNonNull(value); return this; }
    public Builder setLinksRecord(LinksRecord.Builder value) { return setLinksRecord(value.build()); }

    public AppLinksAssistantEvent build() { return new AppLinksAssistantEvent(this); }
  }

  /** Outcome of fixing all intent filters at once. */
  public static final class IntentFilterFix {
    private static final IntentFilterFix DEFAULT_INSTANCE = new Builder().build();
    private final long totalLinks;
    private final long numBrokenLinksBefore;
    private final long numBrokenLinksAfter;

    private IntentFilterFix(Builder b) {
      totalLinks = b.totalLinks;
      numBrokenLinksBefore = b.numBrokenLinksBefore;
      numBrokenLinksAfter = b.numBrokenLinksAfter;
    }

    public static Builder newBuilder() { return new Builder(); }
    public static IntentFilterFix getDefaultInstance() { return DEFAULT_INSTANCE; }
    public long getTotalLinks() { return totalLinks; }
    public long getNumBrokenLinksBefore() { return numBrokenLinksBefore; }
    public long getNumBrokenLinksAfter() { return numBrokenLinksAfter; }

    @Override
    public boolean equals(Object o) {
      return o instanceof IntentFilterFix f && totalLinks == f.totalLinks && numBrokenLinksBefore == f.numBrokenLinksBefore
        && numBrokenLinksAfter == f.numBrokenLinksAfter;
    }

    @Override
    public int hashCode() { return Objects.hash(totalLinks, numBrokenLinksBefore, numBrokenLinksAfter); }

    @Override
    public String toString() {
      return "{ totalLinks=" + totalLinks + " numBrokenLinksBefore=" + numBrokenLinksBefore
        + " numBrokenLinksAfter=" + numBrokenLinksAfter + " }";
    }

    public static final class Builder {
      private long totalLinks;
      private long numBrokenLinksBefore;
      private long numBrokenLinksAfter;

      private Builder() {}

      public Builder setTotalLinks(long value) { totalLinks = value; return this; }
      public Builder setNumBrokenLinksBefore(long value) { numBrokenLinksBefore = value; return this; }
      public Builder setNumBrokenLinksAfter(long value) { numBrokenLinksAfter = value; return this; }
      public IntentFilterFix build() { return new IntentFilterFix(this); }
    }
  }

  /** Summary of a validation run. */
  public static final class ValidationSummary {
    private static final ValidationSummary DEFAULT_INSTANCE = new Builder().build();
    private final boolean dalApisConsented;

    private ValidationSummary(Builder b) { dalApisConsented = b.dalApisConsented; }

    public static Builder newBuilder() { return new Builder(); }
    public static ValidationSummary getDefaultInstance() { return DEFAULT_INSTANCE; }
    public boolean getDalApisConsented() { return dalApisConsented; }

    @Override
    public boolean equals(Object o) { return o instanceof ValidationSummary v && dalApisConsented == v.dalApisConsented; }

    @Override
    public int hashCode() { return Boolean.hashCode(dalApisConsented); }

    @Override
    public String toString() { return "{ dalApisConsented=" + dalApisConsented + " }"; }

    public static final class Builder {
      private boolean dalApisConsented;

      private Builder() {}

      public Builder setDalApisConsented(boolean value) { dalApisConsented = value; return this; }
      public ValidationSummary build() { return new ValidationSummary(this); }
    }
  }

  /** The links a user interaction was about. */
  public static final class LinksRecord {
    public enum InteractionType {
      BROKEN_LINK_AUTO_FIXED,
    }

    public enum PathType {
      PATH,
      PATH_PREFIX,
      PATH_SUFFIX,
      PATH_ADVANCED_PATTERN,
      PATH_PATTERN,
    }

    private static final LinksRecord DEFAULT_INSTANCE = new Builder().build();
    private final List<String> scheme;
    private final List<String> host;
    private final List<String> path;
    private final List<PathType> pathType;
    private final InteractionType interactionType;

    private LinksRecord(Builder b) {
      scheme = List.copyOf(b.scheme);
      host = List.copyOf(b.host);
      path = List.copyOf(b.path);
      pathType = List.copyOf(b.pathType);
      interactionType = b.interactionType;
    }

    public static Builder newBuilder() { return new Builder(); }
    public static LinksRecord getDefaultInstance() { return DEFAULT_INSTANCE; }
    public List<String> getSchemeList() { return scheme; }
    public List<String> getHostList() { return host; }
    public List<String> getPathList() { return path; }
    public List<PathType> getPathTypeList() { return pathType; }
    public boolean hasInteractionType() { return interactionType != null; }
    /** Null when not set. */
    public InteractionType getInteractionType() { return interactionType; }

    @Override
    public boolean equals(Object o) {
      return o instanceof LinksRecord r && scheme.equals(r.scheme) && host.equals(r.host) && path.equals(r.path)
        && pathType.equals(r.pathType) && interactionType == r.interactionType;
    }

    @Override
    public int hashCode() { return Objects.hash(scheme, host, path, pathType, interactionType); }

    @Override
    public String toString() {
      return "{ scheme=" + scheme + " host=" + host + " path=" + path + " pathType=" + pathType
        + (interactionType != null ? " interactionType=" + interactionType : "") + " }";
    }

    public static final class Builder {
      private final List<String> scheme = new ArrayList<>();
      private final List<String> host = new ArrayList<>();
      private final List<String> path = new ArrayList<>();
      private final List<PathType> pathType = new ArrayList<>();
      private InteractionType interactionType;

      private Builder() {}

      public Builder addScheme(String value) { scheme.add(Objects.requireNonNull(value)); return this; }
      public Builder addAllScheme(Iterable<String> values) { values.forEach(this::addScheme); return this; }
      public Builder addHost(String value) { host.add(Objects.requireNonNull(value)); return this; }
      public Builder addAllHost(Iterable<String> values) { values.forEach(this::addHost); return this; }
      public Builder addPath(String value) { path.add(Objects.requireNonNull(value)); return this; }
      public Builder addAllPath(Iterable<String> values) { values.forEach(this::addPath); return this; }
      public Builder addPathType(PathType value) { pathType.add(Objects.requireNonNull(value)); return this; }
      public Builder addAllPathType(Iterable<PathType> values) { values.forEach(this::addPathType); return this; }
      public Builder setInteractionType(InteractionType value) { interactionType = Objects.requireNonNull(value); return this; }
      public LinksRecord build() { return new LinksRecord(this); }
    }
  }
}

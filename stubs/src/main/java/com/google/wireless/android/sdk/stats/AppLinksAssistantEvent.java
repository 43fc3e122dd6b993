// Stand-in for the maker's analytics schema: the URL assistant's usage event, in the shape of a protobuf-java
// message (newBuilder()/setX/build(), getX). Each builder fills one message, which build() returns.
package com.google.wireless.android.sdk.stats;

import java.util.ArrayList;
import java.util.List;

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

  public enum EventState { OPENED, COMPLETED, FAILED }

  public enum LinkFilterOption { NONE, MANIFEST_ISSUES, UNKNOWN }

  private EventSource eventSource;
  private EventState eventState;
  private IntentFilterFix intentFilterFix;
  private LinkFilterOption linkFilterOption;
  private ValidationSummary validationSummary;
  private LinksRecord linksRecord;

  public static Builder newBuilder() { return new Builder(); }

  /**
   * Gives null while unset, as do getLinkFilterOption, getValidationSummary and getLinksRecord,
   * unlike protobuf-java, where an unset field gives its default value or default instance.
   */
  public EventSource getEventSource() { return eventSource; }

  public LinkFilterOption getLinkFilterOption() { return linkFilterOption; }

  public ValidationSummary getValidationSummary() { return validationSummary; }

  public LinksRecord getLinksRecord() { return linksRecord; }

  public static final class Builder {
    private final AppLinksAssistantEvent m = new AppLinksAssistantEvent();

    /**
     * Stores null as given, unlike protobuf-java setters, which throw NullPointerException.
     */
    public Builder setEventSource(EventSource value) { m.eventSource = value; return this; }
    public Builder setEventState(EventState value) { m.eventState = value; return this; }
    public Builder setIntentFilterFix(IntentFilterFix.Builder value) { m.intentFilterFix = value.build(); return this; }
    public Builder setLinkFilterOption(LinkFilterOption value) { m.linkFilterOption = value; return this; }
    public Builder setValidationSummary(ValidationSummary.Builder value) { m.validationSummary = value.build(); return this; }
    public Builder setLinksRecord(LinksRecord.Builder value) { m.linksRecord = value.build(); return this; }
    /**
     * Returns the builder's own message, so later setters still change it, unlike protobuf-java,
     * whose built messages are immutable.
     */
    public AppLinksAssistantEvent build() { return m; }
  }

  /** Outcome of fixing all intent filters at once. */
  public static final class IntentFilterFix {
    private long totalLinks;
    private long numBrokenLinksBefore;
    private long numBrokenLinksAfter;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
      private final IntentFilterFix m = new IntentFilterFix();

      public Builder setTotalLinks(long value) { m.totalLinks = value; return this; }
      public Builder setNumBrokenLinksBefore(long value) { m.numBrokenLinksBefore = value; return this; }
      public Builder setNumBrokenLinksAfter(long value) { m.numBrokenLinksAfter = value; return this; }
      public IntentFilterFix build() { return m; }
    }
  }

  /** Summary of a validation run. */
  public static final class ValidationSummary {
    private boolean dalApisConsented;

    public static Builder newBuilder() { return new Builder(); }
    public boolean getDalApisConsented() { return dalApisConsented; }

    public static final class Builder {
      private final ValidationSummary m = new ValidationSummary();

      public Builder setDalApisConsented(boolean value) { m.dalApisConsented = value; return this; }
      public ValidationSummary build() { return m; }
    }
  }

  /** The links a user interaction was about. */
  public static final class LinksRecord {
    public enum InteractionType { BROKEN_LINK_AUTO_FIXED }

    public enum PathType { PATH, PATH_PREFIX, PATH_SUFFIX, PATH_ADVANCED_PATTERN, PATH_PATTERN }

    private final List<String> scheme = new ArrayList<>();
    private final List<String> host = new ArrayList<>();
    private final List<String> path = new ArrayList<>();
    private final List<PathType> pathType = new ArrayList<>();
    private InteractionType interactionType;

    public static Builder newBuilder() { return new Builder(); }
    /**
     * The live list, unlike protobuf-java, whose built messages give unmodifiable lists.
     */
    public List<String> getSchemeList() { return scheme; }
    public List<String> getHostList() { return host; }
    public List<String> getPathList() { return path; }
    public List<PathType> getPathTypeList() { return pathType; }
    public InteractionType getInteractionType() { return interactionType; }

    public static final class Builder {
      private final LinksRecord m = new LinksRecord();

      public Builder addAllScheme(Iterable<String> values) { values.forEach(m.scheme::add); return this; }
      public Builder addAllHost(Iterable<String> values) { values.forEach(m.host::add); return this; }
      public Builder addAllPath(Iterable<String> values) { values.forEach(m.path::add); return this; }
      public Builder addAllPathType(Iterable<PathType> values) { values.forEach(m.pathType::add); return this; }
      public Builder setInteractionType(InteractionType value) { m.interactionType = value; return this; }
      public LinksRecord build() { return m; }
    }
  }
}

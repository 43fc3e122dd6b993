package com.google.urlassistant.proto

// Messages of the web-association service, hand-written in the shape of protobuf-java generated code
// (builders, `xxxList` getters, UNRECOGNIZED enum values) without a protobuf dependency.

/** One check of a domain's hosted asset-links file for an app. */
enum class AssetLinksCheckName {
  ASSET_LINKS_CHECK_NAME_UNSPECIFIED,
  EXISTENCE,
  APP_IDENTIFIER,
  FINGERPRINT,
  CONTENT_TYPE,
  HTTPS_ACCESSIBILITY,
  NON_REDIRECT,
  HOST_FORMED_PROPERLY,
  PLAY_SIGNING_KEY,
  OTHER_CHECKS,
  UNRECOGNIZED,
}

/** How a check ended; FAILED_DEPENDENTLY means a check it relies on failed first. */
enum class AssetLinksCheckResultType {
  ASSET_LINKS_CHECK_RESULT_TYPE_UNSPECIFIED,
  PASSED,
  FAILED_INDEPENDENTLY,
  FAILED_DEPENDENTLY,
  UNRECOGNIZED,
}

/** A relation of an asset-links statement. */
enum class Relation {
  RELATION_UNSPECIFIED,
  /** `delegate_permission/common.handle_all_urls` */
  RELATION_HANDLE_ALL_URLS,
  UNRECOGNIZED,
}

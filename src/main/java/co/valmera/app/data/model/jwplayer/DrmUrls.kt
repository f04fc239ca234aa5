package co.valmera.app.data.model.jwplayer

/** A protected video's addresses: its manifest, its licence server and its asset id. */
class DrmUrls(var manifestUrl: String?, var licenseUrl: String?, var assetId: String?)

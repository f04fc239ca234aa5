package webbridge

/** What a web page's bridge is given besides its callbacks; its host passes one (or none). */
class BridgeHelper

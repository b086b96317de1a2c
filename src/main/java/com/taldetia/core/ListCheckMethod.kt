package com.taldetia.core

/**
 * How the scan result screen checks its list: Contains requires every order to be in the stored
 * package. Passed as a Serializable Intent extra.
 */
enum class ListCheckMethod {
    None,
    Contains
}

/*
 * Empty abstract base with no members; SexModel extends it.
 */
package com.landavia.mobile.user.models;

public abstract class ShowDialogModel {

}

/*
 * Public view of one data item held by a client: its key, type and spec, removal through delete or
 * detach, and its state. It also covers handlers for data and remote operations, replay, native
 * conversion, pull size, capacity, and access control through an ACL, a public permission and
 * per-user permissions.
 */
package com.naver.kaleido;

public interface KaleidoDataType
{
  String getKey();

  DataType getType();

  DataTypeSpec getTypeSpec();

  boolean delete();

  boolean detach();

  void changeOwnerForMasterUser(KaleidoUser owner);

  DataHandler<? extends KaleidoDataType> getDataHandler();

  void setDataHandler(DataHandler<? extends KaleidoDataType> dataHandler);

  <H extends OperationHandler> H getRemoteOperationHandler();

  <H extends OperationHandler> void setRemoteOperationHandler(H remoteOperationHandler);

  DataTypeState getState();

  OnState.Code getStateCode();

  <T extends KaleidoDataType> Replayer<T> getReplayer();

  Object getAsNativeObject();

  boolean changeConflictKey(String conflictKey);

  void setMaxPullSize(int maxSize);

  KaleidoAcl getKaleidoAcl();

  PublicPermission getPublicPermission();

  int getCapacityInBytes();

  void addPermittedUserPermission(KaleidoUser user, Permission permission);

  void removePermittedUserPermission(KaleidoUser user);

  void setPublicPermission(PublicPermission permission);
}

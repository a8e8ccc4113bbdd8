create table if not exists t_perm_disfunperm (
    fid varchar(36) primary key,
    fbizroleid bigint,
    fbizappid varchar(36),
    fpermitemid varchar(36),
    fentitytypeid varchar(100),
    forgid bigint,
    fuserid bigint,
    fisincludesuborg boolean,
    fdimtype varchar(100),
    fsource varchar(36),
    ffrom varchar(36),
    fentryid varchar(36)
);
create table if not exists t_perm_usrgrprole (
    fid bigint primary key,
    fdimid bigint,
    fusrgrpid bigint,
    froleid varchar(36),
    fincludesub boolean,
    fdimtype varchar(100),
    fstarttime timestamp,
    fendtime timestamp
);
create table if not exists t_sec_user (fid bigint primary key, fisrobot char(1));
create table if not exists t_sec_usrgrpuser (fusrgrpid bigint, fuserid bigint);
create table if not exists t_perm_setting (fkey varchar(100) primary key, fvalue varchar(100));
create table if not exists t_perm_userbizrole (fuserid bigint, forgid bigint, fdimtype varchar(100), fbizroleid bigint);
create table if not exists t_perm_bizroleperm (fbizroleid bigint, fbizappid varchar(36), fentitytypeid varchar(100), fpermitemid varchar(36));
create table if not exists t_perm_roleperm (froleid varchar(36), fbizappid varchar(36), fentitytypeid varchar(100), fpermitemid varchar(36));
create table if not exists t_perm_roledatarule (froleid varchar(36), fbizappid varchar(36), fentitytypeid varchar(100));
create table if not exists t_meta_bizapp (fid varchar(36) primary key, fcloudid varchar(36));
create table if not exists t_meta_form (fnumber varchar(100) primary key, fbizappid varchar(36))

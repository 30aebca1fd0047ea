#!/usr/bin/perl
# Stand-in for the install's collection helper <tfaHome>/bin/collectfiles.pl: writes the
# "additional diagnostic information" of a collection into its repository directory, one file
# per action: os (system state commands) and crs (cluster state through <crshome>/bin/crsctl).
use strict;
use warnings;
use Getopt::Long;

my %opt;
GetOptions(\%opt, "crshome=s", "hostname=s", "repository=s", "tfahome=s", "TZ=s", "actions=s",
  "originator", "xmlfilters=s", "requser=s", "cell=s", "tag=s", "celltag=s", "logid=s", "chmos",
  "compliance", "clusterwide", "sundiag", "odastorage", "database=s", "starttime=s", "endtime=s",
  "chmNodelist=s") or die "collectfiles.pl: bad arguments\n";
die "collectfiles.pl: -repository and -hostname are needed\n" unless $opt{repository} && $opt{hostname};

my %commands = (
  os => ["uname -a", "uptime", "df -h", "free -m", "ps -eo pid,ppid,user,etime,args"],
);
$commands{crs} = ["$opt{crshome}/bin/crsctl check crs", "$opt{crshome}/bin/crsctl stat res -v"]
  if $opt{crshome};

foreach my $action (split /,/, $opt{actions} || "") {
  next unless $commands{$action};
  my $file = "$opt{repository}/$opt{hostname}_${action}_info.txt";
  open(my $out, ">", $file) or die "collectfiles.pl: cannot write $file: $!\n";
  foreach my $cmd (@{$commands{$action}}) {
    print $out "==== $cmd\n", `$cmd 2>&1`, "\n";
  }
  close($out);
  print "Collected $action information in $file\n";
}
exit 0;

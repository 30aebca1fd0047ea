#!/usr/bin/perl
# Stand-in for the install's OS helper <tfaHome>/bin/tfaosutils.pl.
#   getOracleInstanceList : the process lines of the database and ASM monitors (..._pmon_<SID>)
#                           and of the cluster daemons (ohasd.bin, ocssd.bin) running here
use strict;
use warnings;

my $action = shift @ARGV || "";
if ($action eq "getOracleInstanceList") {
  foreach my $line (`ps -eo args=`) {
    print $line if $line =~ /^\S*_pmon_\S+/ || $line =~ /\b(ohasd|ocssd)\.bin\b/;
  }
  exit 0;
}
print "tfaosutils.pl stand-in: $action is not available\n";
exit 1;

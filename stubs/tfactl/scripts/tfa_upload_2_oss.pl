#!/usr/bin/perl
# Stand-in for the install's object-store upload <tfaHome>/bin/scripts/tfa_upload_2_oss.pl
# <file> <passwordFile> [<date> <date>]: PUTs the file to oss.url of <tfaHome>/internal/config.properties
# (read as the daemon writes it, in Java's properties format) and exits with the HTTP status of the
# reply (201 is what the caller counts as stored). The password file is not read: the loopback
# object store of stubs/objectstore asks for none.
use strict;
use warnings;
use File::Basename;
use File::Spec;

my ($file) = @ARGV;
my $home = dirname(dirname(dirname(File::Spec->rel2abs(__FILE__))));
my $url;
open(my $cfg, "<", "$home/internal/config.properties") or die "No $home/internal/config.properties\n";
while (<$cfg>) {
  $url = $1 if /^\s*oss\.url\s*[=:]\s*(\S+)/;
}
close($cfg);
die "No oss.url in $home/internal/config.properties\n" unless $url;
$url =~ s{\\(.)}{$1}g;
$url =~ s{/$}{};
open(my $curl, "-|", "curl", "-s", "-o", "/dev/null", "-w", "%{http_code}", "-T", $file, "$url/" . basename($file))
  or die "Cannot run curl: $!\n";
my $code = <$curl> // "000";
close($curl);
print "Uploaded $file to $url : HTTP $code\n";
exit($code =~ /^\d+$/ && $code < 256 ? $code : 1);

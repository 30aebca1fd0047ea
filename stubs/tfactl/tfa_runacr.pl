#!/usr/bin/perl
# Stand-in for the install's redaction runner <tfaHome>/bin/tfa_runacr.pl and the separate redaction
# tool it hands a collection to (installed in <AHF_HOME>/common/acr/acr_home, which `tfa.sh install`
# makes as an empty folder: the daemon redacts only when it exists).
#   -ahf_home <home> -version                   prints "ACR version: <version>"
#   -mask|-sanitize -ahf_home <home> -i <zip>   rewrites the zip with this host's names and addresses
#       replaced in the text of every file it holds: -mask puts asterisks in their place, -sanitize a
#       stand-in name (h<first 8 hex digits of the name's MD5>) and 10.0.0.<n>. The zip named
#       <host>.<rest> becomes <stand-in name>.<rest>, which the line "maskedHostName :<name>" gives.
use strict;
use warnings;
use File::Basename;
use Digest::MD5 qw(md5_hex);
use IO::Uncompress::Unzip qw($UnzipError);
use IO::Compress::Zip qw($ZipError);

my %opt;
while (defined(my $arg = shift @ARGV)) {
  if ($arg =~ /^-(ahf_home|i)$/) { $opt{$1} = shift @ARGV; } else { $opt{substr($arg, 1)} = 1; }
}
if ($opt{version}) {
  print "ACR version: 1.0 (stand-in)\n";
  exit 0;
}
my $zip = $opt{i} or die "Usage: $0 -mask|-sanitize -ahf_home <home> -i <zip>\n";

chomp(my $short = `hostname -s`);
chomp(my $fqdn = `hostname -f 2>/dev/null` || $short);
my $masked = "h" . substr(md5_hex($short), 0, 8);
my %replace = ($fqdn => "h" . substr(md5_hex($fqdn), 0, 8), $short => $masked);
my $n = 0;
$replace{$_} = /:/ ? "::" . ++$n : "10.0.0." . ++$n for split(' ', `hostname -I 2>/dev/null`);
if (!$opt{sanitize}) {
  $replace{$_} = "*" x length($_) for keys %replace;
}
my $names = join("|", map { quotemeta } sort { length($b) <=> length($a) } keys %replace);

my @entries;
my $in = IO::Uncompress::Unzip->new($zip) or die "Cannot read $zip: $UnzipError\n";
for (my $status = 1; $status > 0; $status = $in->nextStream()) {
  my $name = $in->getHeaderInfo()->{Name};
  my $data = "";
  1 while $in->read($data, 65536, length($data)) > 0;
  $data =~ s/(?<![\w.:-])($names)(?![\w:-])/$replace{$1}/g unless $data =~ /\0/;
  push(@entries, [$name, $data]);
}
$in->close();

(my $target = basename($zip)) =~ s/^(?:\Q$fqdn\E|\Q$short\E)\./$masked./;
$target = dirname($zip) . "/" . $target;
my $out;
for my $entry (@entries) {
  if ($out) {
    $out->newStream(Name => $entry->[0]) or die "Cannot write $target: $ZipError\n";
  } else {
    $out = IO::Compress::Zip->new("$target.tmp", Name => $entry->[0]) or die "Cannot write $target: $ZipError\n";
  }
  $out->print($entry->[1]);
}
$out->close() if $out;
rename("$target.tmp", $target) or die "Cannot write $target: $!\n";
unlink($zip) if $target ne $zip;
print "maskedHostName :$masked\n";
